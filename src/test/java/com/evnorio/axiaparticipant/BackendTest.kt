package com.evnorio.axiaparticipant

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.evnorio.axiaparticipant.utils.SessionManager
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.provider.FirebaseInitProvider
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.HttpReply
import standin.backend.StandInServer
import java.lang.ref.WeakReference
import java.net.URI
import java.time.Duration

/**
 * The app as its host starts it, once per process: Robolectric gives each test a new Application
 * but keeps static state, so what holds the first one (the view model factory, Firebase) or an
 * earlier test's screens (the snackbar queue) is dropped; and it does not create the providers
 * that the manifest declares, so this does, as the system would.
 */
abstract class AppTest {
    @Before
    fun startProcess() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        FirebaseApp.clearInstancesForTest()
        // FirebaseInstanceId's token store, kept statically on the first Application
        FirebaseInstanceId::class.java.getDeclaredField("zzb").apply { isAccessible = true }.set(null, null)
        dropSnackbarQueue()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        AxiaApplication.appActiveLoggedInState = 0
        AxiaApplication.activeActivity = ""
        AxiaApplication.isNavDrawerLastActivity = false
    }

    /**
     * Forgets Material's snackbar queue, unless `keepWaiting` and a snackbar waits in it. The test
     * clock stands still, so a snackbar stays current (its timeout never comes), and one shown after
     * it waits in the queue, where it is held only weakly: a garbage collection then drops it unseen.
     */
    fun dropSnackbarQueue(keepWaiting: Boolean = false) {
        val manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
        val instance = manager.getDeclaredField("snackbarManager").apply { isAccessible = true }
        val waiting = instance.get(null)?.let { manager.getDeclaredField("nextSnackbar").apply { isAccessible = true }.get(it) }
        if (!keepWaiting || waiting == null) instance.set(null, null)
    }
}

/**
 * Tests that run the app's screens against the stand-in backend, started on the port of the app's
 * base_url and reseeded before each test.
 */
abstract class BackendTest : AppTest() {
    companion object {
        private var server: StandInServer? = null
    }

    val backend: StandInServer get() = server!!
    val context: Application get() = RuntimeEnvironment.getApplication()
    val session: SessionManager get() = SessionManager(WeakReference(context as Context))

    @Before
    fun startBackend() {
        if (server == null) server = StandInServer.start(URI(context.getString(R.string.base_url)).port)
        backend.reset()
    }

    /**
     * Runs the main looper until the condition holds (network answers arrive on other threads). A
     * snackbar shown by then is forgotten, so that a later one comes at once.
     */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return dropSnackbarQueue(keepWaiting = true)
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Starts a screen; a snackbar that it shows as it opens comes at once, not after an earlier screen's. */
    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T {
        dropSnackbarQueue()
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** From now on the backend answers that path (no leading slash) with this status and JSON body. */
    fun answer(path: String, status: Int, body: String = "{}") {
        backend.fixed[path] = HttpReply(status, "application/json; charset=utf-8", body.toByteArray())
    }

    /** The next activity started anywhere in the app, or null. */
    fun nextStarted(): Intent? = shadowOf(context).nextStartedActivity

    /** Waits for the next started activity and checks its class. */
    fun waitForStart(type: Class<*>): Intent {
        var intent: Intent? = null
        waitUntil("${type.simpleName} to start") { intent = nextStarted(); intent != null }
        if (intent!!.component?.className != type.name) fail("started ${intent!!.component?.className}, not ${type.name}")
        return intent!!
    }

    /** The newest snackbar's text (an earlier one stays on screen once forgotten). */
    fun snackbar(activity: Activity): String? =
        (views(activity.window.decorView, R.id.snackbar_text).lastOrNull() as TextView?)?.text?.toString()

    /** Signs a seeded participant in through the sign-in screen and returns the screen it opened. */
    fun signIn(email: String, password: String, next: Class<*>): Intent {
        val signIn = start(com.evnorio.axiaparticipant.signIn.SignInActivity::class.java)
        signIn.findViewById<TextView>(R.id.et_email).text = email
        signIn.findViewById<TextView>(R.id.et_password).text = password
        signIn.findViewById<TextView>(R.id.btn_sign_in).performClick()
        return waitForStart(next)
    }

    /** Every view with that id under v, in layout order. */
    fun views(v: View, id: Int): List<View> =
        (if (v.id == id) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it), id) } else emptyList())

    /** Picasso hands a finished image over after a short batch delay on its own thread, timed by
     *  Robolectric's clock, which only moves when a test moves it. */
    fun waitForImage(what: String, condition: () -> Boolean) =
        waitUntil(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

    /** With two image rows listed and their downloads held in `downloads`, the first row is reused
     *  for the second image and its earlier download finishes last: the row must keep the second image. */
    fun aLateDownloadKeepsTheReusedRowsImage(content: RecyclerView, downloads: List<Runnable>) {
        waitUntil("the rows") { content.childCount == 2 }
        val earlier = downloads.toList()
        val row = content.findViewHolderForAdapterPosition(0)!!
        content.adapter!!.bindViewHolder(row, 1)
        (downloads - earlier).single().run()
        earlier.forEach { it.run() }
        shadowOf(Looper.getMainLooper()).idle()
        val image = (row.itemView.findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap
        assertTrue(image.sameAs(BitmapFactory.decodeFile("stubs/server/images/content-breathing.png")))
    }

    fun shows(image: ImageView, drawable: Int): Boolean =
        (image.drawable as? BitmapDrawable)?.bitmap?.sameAs(BitmapFactory.decodeResource(context.resources, drawable)) == true

    /** A finger's touch: switches act only on a pressed touch, not on a change made in code. */
    fun touch(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    /** The stage cards of a resource library screen. */
    fun stages(a: Activity) = views(a.findViewById(R.id.recycler_stage), R.id.tv_stage_name).map { (it as TextView).text.toString() }

    /** The resource list as shown: each category heading with the headlines under it. */
    fun library(a: Activity) = views(a.findViewById(R.id.recycler_eras_list), R.id.tv_main_heading).associate { heading ->
        (heading as TextView).text.toString() to
            views(heading.parent as View, R.id.name).map { (it as TextView).text.toString() }
    }

    fun row(a: Activity, headline: String): View =
        views(a.findViewById(R.id.recycler_eras_list), R.id.subitem_layout).single { views(it, R.id.name).any { n -> (n as TextView).text == headline } }
}
