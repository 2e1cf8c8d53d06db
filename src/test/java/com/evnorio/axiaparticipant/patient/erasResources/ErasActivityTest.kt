/*
 * Tests the patient resources screen for Anna. A stage carousel picks the stage, and the list
 * below shows that stage's resources by category, with counts of read articles and videos and a
 * percentage through the stage. Opening a resource marks its task read; on return the row shows a
 * tick, and tapping the tick marks it unread again. Other tests cover a stage with no resources,
 * an expired session that sends the user to sign-in, and a resource without a type.
 */
package com.evnorio.axiaparticipant.patient.erasResources

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.partner.videoActivity.VideoActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.signIn.SignInActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ErasActivityTest : BackendTest() {

    /**
     * Reads a view's text in the given activity as a plain string.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheStagesAndTheSelectedStagesResourcesByCategory() {
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        val eras = start(ErasActivity::class.java)
        val expected = mapOf("Nutrition" to listOf("Eating Well Before Surgery"), "Exercise" to listOf("Prehab Exercises for Your Knee"))
        waitUntil("her stage's resources") { library(eras) == expected }
        assertEquals(listOf("Preparing for Surgery (current stage)"), stages(eras))
        // The current stage has one article and one video; the article is read, so one of two
        // gives 50%.
        assertEquals("1/1 Articles", text(eras, R.id.tv_article_score))
        assertEquals("0/1 Videos", text(eras, R.id.tv_video))
        assertEquals("50% Through Stage", text(eras, R.id.tv_through_text))

        // swiping the carousel on by one card chooses the next stage
        val carousel = eras.findViewById<RecyclerView>(R.id.recycler_stage)
        carousel.scrollBy(carousel.width, 0)
        waitUntil("the next stage's resources") {
            library(eras) == mapOf("Exercise" to listOf("Breathing Exercises After Surgery"), "Pain Management" to listOf("Managing Pain in the Hospital"))
        }
        // Stages other than the current one are shown without the current-stage label.
        assertEquals(listOf("In the Hospital"), stages(eras))
        assertEquals("0/2 Articles", text(eras, R.id.tv_article_score))
        // Neither of the next stage's two articles is read, so the screen shows 0%.
        assertEquals("0% Through Stage", text(eras, R.id.tv_through_text))
    }

    @Test
    fun openingAResourceMarksItReadAndItsTickMarksItUnread() {
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        val eras = start(ErasActivity::class.java)
        // Two categories, with one resource each.
        waitUntil("the resources") { library(eras).size == 2 }
        val prehab = "Prehab Exercises for Your Knee"
        waitForImage("the play icon") { shows(row(eras, prehab).findViewById(R.id.type_image), R.drawable.play_icon) }
        // A video's view time is shown in minutes, worded as Watch.
        assertEquals("6 min Watch", row(eras, prehab).findViewById<TextView>(R.id.read_text).text.toString())

        // the icon of an unread resource does nothing
        row(eras, prehab).findViewById<View>(R.id.type_image).performClick()
        row(eras, prehab).findViewById<View>(R.id.layout_name_container).performClick()
        // The row click opens the video screen with the resource id and Anna's task id.
        val video = waitForStart(VideoActivity::class.java)
        assertEquals("r-prehab", video.getStringExtra("resObjId"))
        assertEquals("t-anna-prehab", video.getStringExtra("restargetId"))
        assertTrue(backend.store.task("anna@example.com", "r-prehab")!!.isRead)

        // back from the video, the list shows it read
        shadowOf(eras).receiveResult(video, Activity.RESULT_CANCELED, null)
        waitForImage("the tick") { shows(row(eras, prehab).findViewById(R.id.type_image), R.drawable.icon_resources_tick) }
        // Both of the stage's resources are now read.
        assertEquals("100% Through Stage", text(eras, R.id.tv_through_text))

        row(eras, prehab).findViewById<View>(R.id.type_image).performClick()
        waitUntil("the message") { snackbar(eras) == "Marked as unread" }
        assertFalse(backend.store.task("anna@example.com", "r-prehab")!!.isRead)
        waitForImage("the play icon again") { shows(row(eras, prehab).findViewById(R.id.type_image), R.drawable.play_icon) }
        // Only the video was unmarked, so the article count stays at 1/1 while the video count
        // drops to 0/1.
        assertEquals("1/1 Articles", text(eras, R.id.tv_article_score))
        assertEquals("0/1 Videos", text(eras, R.id.tv_video))
    }

    @Test
    fun aStageWithoutResourcesSaysSoAndAnExpiredSessionGoesToSignIn() {
        // Anna is moved to the recovery stage and that stage's resources are removed from the
        // seed, so her current stage has none.
        backend.store.participant("anna@example.com")!!.stage = "s-recovery"
        backend.store.seed.resources = backend.store.seed.resources.filter { it.stage != "s-recovery" }
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        val eras = start(ErasActivity::class.java)
        waitUntil("the message") { eras.findViewById<View>(R.id.id_noresources_layout).visibility == View.VISIBLE }
        assertEquals(listOf("Recovery at Home (current stage)"), stages(eras))
        // The list_info view is hidden along with the list.
        assertEquals(View.GONE, eras.findViewById<View>(R.id.list_info).visibility)
        assertEquals(emptyMap<String, List<String>>(), library(eras))

        // Dropping every server token makes the app's token unknown to the server on the next
        // request.
        backend.store.tokens.clear()
        val carousel = eras.findViewById<RecyclerView>(R.id.recycler_stage)
        // Scrolling back one card selects an earlier stage, which makes that request.
        carousel.scrollBy(-carousel.width, 0)
        waitUntil("the server's message") { snackbar(eras) == "Your session has expired. Please sign in again" }
        // The sign-in screen receives the UnAuth extra, and the stored token is emptied.
        assertTrue(waitForStart(SignInActivity::class.java).getBooleanExtra("UnAuth", false))
        assertEquals("", session.userAccessToken)
    }

    @Test
    fun anUnreadResourceWithoutATypeIsListedAsAVideo() {
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        // A library reply whose only resource is unread and has no type field.
        answer("participants/resources/library", 200,
            """{"resources":[{"_id":"r-x","headline":"Untyped","viewTime":3,"isRead":false,"category":{"_id":"c-nutrition","name":"Nutrition"}}]}""")
        val eras = start(ErasActivity::class.java)
        waitUntil("the resource") { library(eras) == mapOf("Nutrition" to listOf("Untyped")) }
        // The untyped resource gets the video wording for its view time.
        assertEquals("3 min Watch", row(eras, "Untyped").findViewById<TextView>(R.id.read_text).text.toString())
    }
}
