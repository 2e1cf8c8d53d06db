/*
 * Drives the patient dashboard against the backend. Each test signs Anna in and waits for the
 * loading indicator to go. It then reads the questionnaire, to-do and completed lists and acts on
 * them. Rows are read only after rows() forces a full layout. Taps go through tap() so the clock
 * moves past the rows' double-tap guard. Swipes are made from raw touch events, and
 * pull-to-refresh calls the layout's own listener. Server state is changed directly in
 * backend.store, and the lists are checked again after a refresh or after the app's own request.
 */
package com.evnorio.axiaparticipant.patient.navigationDrawer

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.evnorio.axiapartic.ArticleActivity
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.partner.videoActivity.VideoActivity
import com.evnorio.axiaparticipant.patient.questionnaires.QuestionnairesActivity
import com.evnorio.axiaparticipant.search.SearchActivity
import com.evnorio.axiaparticipant.signIn.SignInActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import standin.backend.Answer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationDrawerActivityTest : BackendTest() {

    private val anna = "anna@example.com"

    /**
     * Every test here starts with this: it signs Anna in with the dashboard as target, starts what
     * signIn returns, and treats a GONE loading indicator as the sign that the lists are filled.
     */
    private fun dashboard(): NavigationDrawerActivity {
        val activity = start(NavigationDrawerActivity::class.java, signIn(anna, "patient123", NavigationDrawerActivity::class.java))
        waitUntil("the tasks") { activity.findViewById<View>(R.id.loading_indicator).visibility == View.GONE }
        return activity
    }

    /** The rows the list shows, laid out as on screen. */
    private fun rows(activity: NavigationDrawerActivity, list: Int): List<View> {
        val recycler = activity.findViewById<RecyclerView>(list)
        // The width is exactly 1080 px and the height is unspecified, so the RecyclerView measures
        // tall enough for every item. After layout, each adapter position has a view holder, and
        // the !! below fails if one is still missing.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        recycler.layout(0, 0, 1080, recycler.measuredHeight)
        return (0 until recycler.adapter!!.itemCount).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Maps each row to the text of one TextView in it. The default id is the to-do row's text, so
     * task lists need no id, while questionnaire rows pass their title or score id.
     */
    private fun labels(activity: NavigationDrawerActivity, list: Int, label: Int = R.id.tv_to_do_list_item_text) =
        rows(activity, list).map { it.findViewById<TextView>(label).text.toString() }

    /** A person's taps come more than a second apart (rows guard against double taps). */
    private fun tap(view: View) {
        // Two seconds is more than the one-second gap the guard needs; without it, a second tap in
        // the same test could be dropped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        // performClick returns true only when a click listener ran, so a row without one fails
        // here instead of doing nothing.
        assertTrue(view.performClick())
    }

    /** Drags a to-do row sideways, which uncovers its "Done" layer. */
    private fun swipeOpen(row: View) {
        val swipe = row.findViewById<SwipeRevealLayout>(R.id.swipe_reveal_layout)
        // The events are down at x=10, moves to 200 then 400, and up at 400, all at half the
        // layout's height. That is a 390 px drag to the right, which must leave the layout open.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f))
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, swipe.height / 2f, 0))
        assertTrue(swipe.isOpened)
    }

    /** Pulls the list down: the refresh listener the layout was given is told. */
    private fun pullToRefresh(activity: NavigationDrawerActivity) {
        val layout = activity.findViewById<SwipeRefreshLayout>(R.id.itemsswipetorefresh)
        // mListener is a private field of SwipeRefreshLayout, read by reflection so the activity's
        // own OnRefreshListener runs without a drag gesture. If the library has no field of that
        // name, getDeclaredField throws.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Same completion signal as dashboard(): the refreshed lists are in place once the
        // indicator is GONE.
        waitUntil("the tasks") { activity.findViewById<View>(R.id.loading_indicator).visibility == View.GONE }
    }

    /** Waits until the server has done what was asked, while its answer waits unread. */
    private fun doneOnServer(condition: () -> Boolean) {
        // Checks the condition 500 times, sleeping 20 ms after each false result, so it waits
        // about 10 s at most. Once the condition is true, the remaining rounds only re-check it
        // without sleeping.
        repeat(500) { if (!condition()) Thread.sleep(20) }
        // Fails the test if the server never reached the state in that time.
        assertTrue(condition())
    }

    @Test
    fun theDashboardListsWhatIsLeftToDoAndOpensIt() {
        val activity = dashboard()
        assertEquals("Stage: Preparing for Surgery", activity.findViewById<TextView>(R.id.tv_stage).text.toString())
        val header = activity.findViewById<NavigationView>(R.id.nav_view_top).getHeaderView(0)
        assertEquals("Lopez Care Team", header.findViewById<TextView>(R.id.id_group_text).text.toString())
        // Titles and scores are read from the same rows, so index i of both lists belongs to the
        // same questionnaire.
        assertEquals(listOf("Before Your Surgery", "First Week at Home"), labels(activity, R.id.recycler_questionnaires, R.id.tv_questionnaire_title))
        assertEquals(listOf("2/5", "0/4"), labels(activity, R.id.recycler_questionnaires, R.id.tv_questionnaire_score))
        assertEquals(listOf("Watch: Prehab Exercises for Your Knee"), labels(activity, R.id.recycler_tasks))
        assertEquals(listOf("Read: Eating Well Before Surgery"), labels(activity, R.id.recycler_completed_tasks))

        // the video task opens the video screen, a questionnaire its questions, the search icon the search
        tap(rows(activity, R.id.recycler_tasks)[0].findViewById(R.id.to_do_list_content))
        // The video screen receives the task's target id and its resource id as extras.
        val video = waitForStart(VideoActivity::class.java)
        assertEquals("t-anna-prehab", video.getStringExtra("restargetId"))
        assertEquals("r-prehab", video.getStringExtra("resObjId"))
        // Row 1 is "First Week at Home", whose id is q-recovery.
        tap(rows(activity, R.id.recycler_questionnaires)[1])
        assertEquals("q-recovery", waitForStart(QuestionnairesActivity::class.java).getStringExtra("questionnaireId"))
        tap(activity.findViewById(R.id.img_search))
        waitForStart(SearchActivity::class.java)

        // elsewhere the video was watched and the first questionnaire finished; pulling down shows it
        backend.store.task(anna, "r-prehab")!!.isRead = true
        backend.store.task(anna, "r-eat-well")!!.isRead = false
        val p = backend.store.participant(anna)!!
        // These three answers, with the two already counted, bring "Before Your Surgery" to five
        // of five, so it leaves the to-do questionnaires.
        for (q in listOf("qn-goal", "qn-driver", "qn-ready")) backend.store.saveAnswer(p, q, Answer(text = "x"))
        pullToRefresh(activity)
        assertEquals(listOf("First Week at Home"), labels(activity, R.id.recycler_questionnaires, R.id.tv_questionnaire_title))
        assertEquals(listOf("Read: Eating Well Before Surgery"), labels(activity, R.id.recycler_tasks))
        assertEquals(listOf("Watch: Prehab Exercises for Your Knee"), labels(activity, R.id.recycler_completed_tasks))

        // the article task opens the article screen
        tap(rows(activity, R.id.recycler_tasks)[0].findViewById(R.id.to_do_list_content))
        val article = waitForStart(ArticleActivity::class.java)
        assertEquals("t-anna-eat-well", article.getStringExtra("restargetId"))
        assertEquals("r-eat-well", article.getStringExtra("resObjId"))
    }

    @Test
    fun aTaskIsMarkedDoneAndNotDoneOnTheServer() {
        val activity = dashboard()
        val completed = activity.findViewById<TextView>(R.id.tv_completed_tasks)
        // Completed tasks start out shown; the toggle's text flips between Show and Hide below.
        assertEquals(View.VISIBLE, completed.visibility)

        // swiping the to-do row reveals "Done"
        val row = rows(activity, R.id.recycler_tasks)[0]
        swipeOpen(row)
        // Tapping swipe_content after the swipe marks the task done. The lists change only after
        // the server replies, hence the wait.
        tap(row.findViewById(R.id.swipe_content))
        waitUntil("the task to be done") { labels(activity, R.id.recycler_tasks).isEmpty() }
        // The newly done task is listed first among the completed ones.
        assertEquals(listOf("Watch: Prehab Exercises for Your Knee", "Read: Eating Well Before Surgery"), labels(activity, R.id.recycler_completed_tasks))
        assertTrue(backend.store.task(anna, "r-prehab")!!.isRead)

        // the completed list hides and shows
        tap(completed)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recycler_completed_tasks).visibility)
        assertEquals("Show Completed Task", completed.text.toString())
        tap(completed)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.recycler_completed_tasks).visibility)
        assertEquals("Hide Completed Task", completed.text.toString())

        // tapping a completed task makes it to-do again
        tap(rows(activity, R.id.recycler_completed_tasks)[1])
        waitUntil("the task to be to-do") { labels(activity, R.id.recycler_tasks).size == 1 }
        assertEquals(listOf("Read: Eating Well Before Surgery"), labels(activity, R.id.recycler_tasks))
        assertEquals(listOf("Watch: Prehab Exercises for Your Knee"), labels(activity, R.id.recycler_completed_tasks))
        // Only the tapped task changes on the server; the video stays read.
        assertFalse(backend.store.task(anna, "r-eat-well")!!.isRead)
        assertTrue(backend.store.task(anna, "r-prehab")!!.isRead)
    }

    @Test
    fun anExpiredSessionLeavesTheTaskAndSignsOut() {
        val activity = dashboard()
        // With the server's tokens cleared, the next authorised request fails as an expired
        // session.
        backend.store.tokens.clear()
        val row = rows(activity, R.id.recycler_tasks)[0]
        swipeOpen(row)
        tap(row.findViewById(R.id.swipe_content))
        waitForStart(SignInActivity::class.java)
        // The failed request finishes the dashboard and empties the stored access token. It also
        // leaves the row in to-do and the server task unread.
        assertEquals("Your session has expired. Please sign in again", snackbar(activity))
        assertTrue(activity.isFinishing)
        assertEquals(listOf("Watch: Prehab Exercises for Your Knee"), labels(activity, R.id.recycler_tasks))
        assertFalse(backend.store.task(anna, "r-prehab")!!.isRead)
        assertEquals("", session.userAccessToken)
    }

    @Test
    fun aRefreshBeforeTheServerAnswersShowsTheServersLists() {
        // Both refreshes here run after the server has applied a change but before the app has
        // read its reply, so the lists shown must be those the refresh returns.
        val activity = dashboard()
        val row = rows(activity, R.id.recycler_tasks)[0]
        swipeOpen(row)
        tap(row.findViewById(R.id.swipe_content))
        doneOnServer { backend.store.task(anna, "r-prehab")!!.isRead }
        pullToRefresh(activity)
        // Two completed tasks means the refreshed lists are on screen.
        waitUntil("the server's lists") { labels(activity, R.id.recycler_completed_tasks).size == 2 }
        assertEquals(emptyList<String>(), labels(activity, R.id.recycler_tasks))

        // a completed task made to-do again, refreshed before the answer is read
        tap(rows(activity, R.id.recycler_completed_tasks).single { it.findViewById<TextView>(R.id.tv_to_do_list_item_text).text.startsWith("Read") })
        doneOnServer { !backend.store.task(anna, "r-eat-well")!!.isRead }
        pullToRefresh(activity)
        waitUntil("the server's lists") { labels(activity, R.id.recycler_tasks) == listOf("Read: Eating Well Before Surgery") }
        assertEquals(listOf("Watch: Prehab Exercises for Your Knee"), labels(activity, R.id.recycler_completed_tasks))
    }

    @Test
    fun aTaskNeitherToReadNorToWatchShowsItsHeadline() {
        val activity = dashboard()
        // Every resource becomes an image, which is neither video nor article, so rows show the
        // bare headline without a Watch or Read prefix.
        for (resource in backend.store.seed.resources) resource.type = "image"
        pullToRefresh(activity)
        assertEquals(listOf("Prehab Exercises for Your Knee"), labels(activity, R.id.recycler_tasks))
        assertEquals(listOf("Eating Well Before Surgery"), labels(activity, R.id.recycler_completed_tasks))
    }
}
