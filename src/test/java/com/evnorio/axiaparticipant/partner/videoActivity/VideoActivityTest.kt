/*
 * Tests the video screen. It shows the resource's headline and text content, and it hands the
 * video id to the embedded YouTube player once the player's page reports ready. The player is
 * driven by hand: a connectivity broadcast starts its page, and the JavaScript bridge registered
 * on its WebView is called to report the iframe API and the player ready. The screen's load call
 * then shows up as the WebView's last loaded URL. Other tests cover a player that is ready before
 * the data, a short link with no content, failed reloads and late image downloads.
 */
package com.evnorio.axiaparticipant.partner.videoActivity

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.patient.erasResources.ErasActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import standin.backend.ContentItem

@RunWith(RobolectricTestRunner::class)
class VideoActivityTest : BackendTest() {

    /**
     * Searches a view tree depth-first and returns the first WebView found, or null if there is
     * none.
     */
    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun showsTheVideosTextAndHandsItsIdToThePlayer() {
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        val list = start(ErasActivity::class.java).findViewById<View>(R.id.recycler_eras_list)
        val headline = "Prehab Exercises for Your Knee"
        waitUntil("the library") { views(list, R.id.name).any { (it as TextView).text == headline } }
        (views(list, R.id.name).single { (it as TextView).text == headline }.parent as View).performClick()
        // Starts the screen from the intent that the library click sent.
        val video = start(VideoActivity::class.java, waitForStart(VideoActivity::class.java))
        // the player view starts its page on the system's connectivity broadcast
        @Suppress("DEPRECATION")
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))

        waitUntil("the headline") { video.findViewById<TextView>(R.id.article_title).text == headline }
        val content = video.findViewById<RecyclerView>(R.id.id_recycler_video)
        waitUntil("the content") { content.childCount == 1 }
        // One text item gives one row; whitespace around the text is trimmed before the
        // comparison.
        assertEquals("Do each exercise ten times, twice a day.", (content.getChildAt(0) as TextView).text.toString().trim())
        // The no-video message stays hidden while a video is present.
        assertEquals(View.GONE, video.findViewById<View>(R.id.tv_no_video).visibility)

        // the player's page says it is ready, as the YouTube iframe API would in a browser
        val player = webView(video.findViewById(R.id.youtube_player_view))!!
        val page = shadowOf(player).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        // The iframe API readiness comes first, then the player readiness, in the order the page
        // would report them.
        page.sendYouTubeIFrameAPIReady()
        page.sendReady()
        waitUntil("the video to be loaded") { shadowOf(player).lastLoadedUrl?.startsWith("javascript:loadVideo") == true }
        // The player loads the id with a start time of zero seconds.
        assertEquals("javascript:loadVideo('M7lc1UVf-VE', 0.0)", shadowOf(player).lastLoadedUrl)
    }

    /** Opens the video screen on Anna's prehab video and lets its player view start its page. */
    private fun open(): VideoActivity {
        // Starts the screen straight on the resource id, skipping the library.
        val video = start(VideoActivity::class.java, Intent(context, VideoActivity::class.java).putExtra("resObjId", "r-prehab"))
        @Suppress("DEPRECATION")
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        return video
    }

    /**
     * Idles before the bridge calls so the player view's WebView and bridge exist, and idles after
     * them so the load that readiness triggers has been posted and run.
     */
    private fun ready(video: VideoActivity): WebView {
        shadowOf(Looper.getMainLooper()).idle()
        val player = webView(video.findViewById(R.id.youtube_player_view))!!
        (shadowOf(player).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge).run { sendYouTubeIFrameAPIReady(); sendReady() }
        shadowOf(Looper.getMainLooper()).idle()
        return player
    }

    @Test
    fun aPlayerReadyBeforeTheVideosDataLoadsTheVideoWhenItComes() {
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        // the stand-in answers only once the store is free, so the player is ready first
        val (video, player) = synchronized(backend.store) { open().let { it to ready(it) } }
        waitUntil("the data and a video") {
            video.findViewById<TextView>(R.id.article_title).text == "Prehab Exercises for Your Knee" &&
                shadowOf(player).lastLoadedUrl?.startsWith("javascript:loadVideo") == true
        }
        assertEquals("javascript:loadVideo('M7lc1UVf-VE', 0.0)", shadowOf(player).lastLoadedUrl)
    }

    @Test
    fun aShortLinkWithoutContentPlaysAndAFailedReloadIsReported() {
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        // A reply with no content list, with the media given in the short link form.
        answer("resources/r-prehab", 200, """{"message": "Resource fetched", "resource": {"_id": "r-prehab", "type": "video",
            "headline": "Prehab Exercises for Your Knee", "media": "https://youtu.be/M7lc1UVf-VE"}}""")
        val video = open()
        waitUntil("the headline") { video.findViewById<TextView>(R.id.article_title).text == "Prehab Exercises for Your Knee" }
        assertEquals(0, video.findViewById<RecyclerView>(R.id.id_recycler_video).childCount)
        // The id is still taken from the short link.
        assertEquals("javascript:loadVideo('M7lc1UVf-VE', 0.0)", shadowOf(ready(video)).lastLoadedUrl)

        // An empty JSON array counts as a failed fetch.
        answer("resources/r-prehab", 200, "[]")
        video.onRefresh()
        waitUntil("the error") { snackbar(video) == "Something went wrong" }
        answer("resources/r-prehab", 500, "{}")
        video.onRefresh()
        // The first error's snackbar may still be showing, so the wait is for two of them.
        waitUntil("the error without a message") { views(video.window.decorView, R.id.snackbar_text).size == 2 }
        assertEquals("Something went wrong", snackbar(video))
    }

    @Test
    fun anImageDownloadedLateDoesNotReplaceTheImageOfTheRowsNewItem() {
        // Two image items give the screen two image rows.
        backend.store.resource("r-prehab")!!.resourceContent = listOf(ContentItem("image", "content-plate.png"), ContentItem("image", "content-breathing.png"))
        val downloads = ArrayList<Runnable>()
        // Downloads are queued here instead of run, so the helper decides when each one finishes.
        ShadowPausedAsyncTask.overrideExecutor { downloads += it }
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        val content = open().findViewById<RecyclerView>(R.id.id_recycler_video)
        aLateDownloadKeepsTheReusedRowsImage(content, downloads)
    }
}
