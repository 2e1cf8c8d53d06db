/*
 * Tests the partner home screen against the test backend. The first test checks that the screen
 * lists the current stage's resources by category, and that opening one marks the task read in the
 * store. It then checks that the row icon and the article score follow the read state both ways.
 * The second test gives the library call an unusable reply and expects the generic error with the
 * loading indicator gone, then opens and closes the surgeon sheet from the bottom menu.
 */
package com.evnorio.axiaparticipant.partner.partnerNavigationDrawer

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.evnorio.axiapartic.ArticleActivity
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.google.android.material.navigation.NavigationView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PartnerNavigationDrawerActivityTest : BackendTest() {

    @Test
    fun showsHisPatientsStageOpensAResourceAndMarksItUnread() {
        // Putting Ben's record in the hospital stage before sign-in makes it the current stage, so
        // the first list is that stage's two resources.
        backend.store.participant("ben@example.com")!!.stage = "s-hospital"
        val home = start(PartnerNavigationDrawerActivity::class.java,
            signIn("ben@example.com", "partner123", PartnerNavigationDrawerActivity::class.java))
        val hospital = mapOf("Exercise" to listOf("Breathing Exercises After Surgery"), "Pain Management" to listOf("Managing Pain in the Hospital"))
        // the first list shown is already the current stage's
        waitUntil("a resource list") { library(home).isNotEmpty() }
        assertEquals(hospital, library(home))
        assertEquals(listOf("In the Hospital (current stage)"), stages(home))

        val pain = "Managing Pain in the Hospital"
        row(home, pain).findViewById<View>(R.id.layout_name_container).performClick()
        val article = waitForStart(ArticleActivity::class.java)
        // The article screen gets both the resource id and the id of Ben's task for that resource.
        assertEquals("r-pain-meds", article.getStringExtra("resObjId"))
        assertEquals("t-ben-pain-meds", article.getStringExtra("restargetId"))
        assertTrue(backend.store.task("ben@example.com", "r-pain-meds")!!.isRead)

        // Hands the home screen a cancelled result with no data, as a back press would give it;
        // the row is then expected to switch to the tick.
        shadowOf(home).receiveResult(article, Activity.RESULT_CANCELED, null)
        waitForImage("the tick") { shows(row(home, pain).findViewById(R.id.type_image), R.drawable.icon_resources_tick) }
        // One of the stage's two articles is now read, so the score is 1/2; marking it unread
        // below takes it back to 0/2.
        assertEquals("1/2 Articles", home.findViewById<TextView>(R.id.tv_article_score).text.toString())

        row(home, pain).findViewById<View>(R.id.type_image).performClick()
        waitUntil("the message") { snackbar(home) == "Marked as unread" }
        assertFalse(backend.store.task("ben@example.com", "r-pain-meds")!!.isRead)
        waitForImage("the read icon") { shows(row(home, pain).findViewById(R.id.type_image), R.drawable.read_icon) }
        assertEquals("0/2 Articles", home.findViewById<TextView>(R.id.tv_article_score).text.toString())
    }

    @Test
    fun theSurgeonSheetClosesAndAFailedResourceListIsReported() {
        // An empty JSON array as the library reply counts as a failed fetch.
        answer("participants/resources/library", 200, "[]")
        val home = start(PartnerNavigationDrawerActivity::class.java,
            signIn("ben@example.com", "partner123", PartnerNavigationDrawerActivity::class.java))
        waitUntil("the error") { snackbar(home) == "Something went wrong" && home.findViewById<View>(R.id.loading_indicator).visibility == View.GONE }

        // The surgeon item is in the bottom navigation view and opens a dialog rather than an
        // activity.
        home.findViewById<NavigationView>(R.id.nav_view_bottom).menu.performIdentifierAction(R.id.nav_meet_your_surgeon, 0)
        waitUntil("the surgeon") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog()
        // The close button dismisses the sheet at once, with no idling needed before the check.
        sheet.findViewById<View>(R.id.id_surgeon_close).performClick()
        assertFalse(sheet.isShowing)
    }
}
