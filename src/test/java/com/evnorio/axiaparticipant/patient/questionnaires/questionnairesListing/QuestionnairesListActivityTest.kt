/*
 * Runs the questionnaire list screen under Robolectric against a test backend. Each test first
 * seeds or breaks `backend.store`, then opens the screen and waits for the loading indicator to
 * hide. After that it reads the two recycler lists as text through `rows` and `shown`. Besides the
 * normal listing, the tests cover an expired session, list replies refused without a message, and
 * help requests that fail. Each of these checks that the indicator ends hidden.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing

import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.patient.questionnaires.QuestionnairesActivity
import com.evnorio.axiaparticipant.signIn.SignInActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.Answer

@RunWith(RobolectricTestRunner::class)
class QuestionnairesListActivityTest : BackendTest() {

    private val anna = "anna@example.com"

    /** The rows the list shows, laid out as on screen. */
    private fun rows(activity: QuestionnairesListActivity, list: Int): List<View> {
        // Measuring at an exact width of 1080 with an unspecified height, then laying out at the
        // measured height, gives the recycler room for every item. This lets each adapter position
        // get a view holder, so the `!!` below holds.
        val recycler = activity.findViewById<RecyclerView>(list)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        recycler.layout(0, 0, 1080, recycler.measuredHeight)
        return (0 until recycler.adapter!!.itemCount).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** Title, score and progress bar of each row. */
    private fun shown(activity: QuestionnairesListActivity, list: Int) = rows(activity, list).map {
        // Each row becomes "title score progress/max". For example, "Before Your Surgery 2/5 2/5"
        // means the score text reads 2/5 and the bar is at 2 of a maximum of 5.
        val bar = it.findViewById<ProgressBar>(R.id.progress_bar_questionnaire)
        "${it.findViewById<TextView>(R.id.tv_questionnaire_title).text} ${it.findViewById<TextView>(R.id.tv_questionnaire_score).text} ${bar.progress}/${bar.max}"
    }

    @Test
    fun theListShowsQuestionnairesToCompleteAndCompletedWithTheirProgress() {
        // Anna has answered every question of the first-week questionnaire, two of the pre-surgery one
        val p = backend.store.participant(anna)!!
        // These four answers are what the store counts for the expected 4/4 and 2/5 below.
        backend.store.saveAnswer(p, "qn-sleep", Answer(rating = 7))
        backend.store.saveAnswer(p, "qn-pain-week", Answer(pain = 1))
        backend.store.saveAnswer(p, "qn-walk", Answer(option = "o-house"))
        backend.store.saveAnswer(p, "qn-notes", Answer(text = "None"))

        // opened from the dashboard's drawer
        val home = start(NavigationDrawerActivity::class.java, signIn(anna, "patient123", NavigationDrawerActivity::class.java))
        val drawer = home.findViewById<ListView>(R.id.lst_menu_items)
        // `getView` builds the drawer row at position 2, and clicking it must start
        // `QuestionnairesListActivity`, which the next line waits for.
        drawer.adapter.getView(2, null, drawer).performClick()
        // `waitForStart` returns the intent the drawer fired, and `start` launches it so the test
        // holds the new activity.
        val activity = start(QuestionnairesListActivity::class.java, waitForStart(QuestionnairesListActivity::class.java))
        // The lists are only read after loading ends, because before that they may still be empty.
        waitUntil("the questionnaires") { activity.findViewById<View>(R.id.loading_indicator).visibility == View.GONE }

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_ready_to_be_completed).visibility)
        assertEquals(listOf("Before Your Surgery 2/5 2/5"), shown(activity, R.id.recycler_to_be_completed))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_completed).visibility)
        assertEquals(listOf("First Week at Home 4/4 4/4"), shown(activity, R.id.recycler_completed))
        // Both lists have entries here, so the no-data layout stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.id_nodata_layout).visibility)

        // one still to complete opens its questions
        rows(activity, R.id.recycler_to_be_completed)[0].performClick()
        // Clicking a row still to complete passes that questionnaire's id as the `questionnaireId`
        // extra.
        assertEquals("q-preop", waitForStart(QuestionnairesActivity::class.java).getStringExtra("questionnaireId"))
    }

    @Test
    fun anExpiredSessionSignsOut() {
        signIn(anna, "patient123", NavigationDrawerActivity::class.java)
        // With every token dropped, the signed-in session's token is refused. The screen must then
        // send the user to sign in, show the expiry message and empty the stored access token.
        backend.store.tokens.clear()
        val activity = start(QuestionnairesListActivity::class.java)
        waitForStart(SignInActivity::class.java)
        assertEquals("Your session has expired. Please sign in again", snackbar(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_indicator).visibility)
        assertEquals("", session.userAccessToken)
    }

    private fun loading(activity: QuestionnairesListActivity) = activity.findViewById<View>(R.id.loading_indicator).visibility

    @Test
    fun aListRefusedWithoutAMessageOrWithAnotherStatusSaysSo() {
        signIn(anna, "patient123", NavigationDrawerActivity::class.java)
        // Status 401 is included because a refusal whose body has no message still gets the
        // generic text, not the expiry flow. Each status gets a fresh screen.
        for (status in listOf(401, 502)) {
            answer("participants/tasks", status)
            val activity = start(QuestionnairesListActivity::class.java)
            waitUntil("the failure") { snackbar(activity) != null }
            assertEquals("Something went wrong", snackbar(activity))
            assertEquals(View.GONE, loading(activity))
        }
    }

    @Test
    fun aFailedHelpRequestHidesTheIndicator() {
        signIn(anna, "patient123", NavigationDrawerActivity::class.java)
        val activity = start(QuestionnairesListActivity::class.java)
        waitUntil("the questionnaires") { loading(activity) == View.GONE }
        val menu = activity.findViewById<NavigationView>(R.id.nav_view_bottom).menu
        // a reply without a body
        answer("participants/my/partners/contact", 200, "")
        menu.performIdentifierAction(R.id.nav_help, 0)
        waitUntil("the failure") { snackbar(activity) != null }
        assertEquals("Something went wrong", snackbar(activity))
        assertEquals(View.GONE, loading(activity))
        // the session has ended
        backend.fixed.clear()
        backend.store.tokens.clear()
        menu.performIdentifierAction(R.id.nav_help, 0)
        waitForStart(SignInActivity::class.java)
        assertEquals(View.GONE, loading(activity))
    }
}
