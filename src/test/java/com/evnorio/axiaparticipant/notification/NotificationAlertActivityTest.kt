/*
 * Tests the screen a notification tap opens, using an intent built the way the notification
 * receiver builds it. When signed in, it shows a sheet offering the target questionnaire with its
 * title and time. When there is no target, or the server does not return that questionnaire, it
 * offers the list instead. When signed out, it goes through sign-in and home before reaching the
 * same sheet.
 */
package com.evnorio.axiaparticipant.notification

import android.app.Dialog
import android.content.Intent
import android.widget.TextView
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.patient.questionnaires.QuestionnairesActivity
import com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing.QuestionnairesListActivity
import com.evnorio.axiaparticipant.signIn.SignInActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NotificationAlertActivityTest : BackendTest() {

    /** The intent of a notification's tap, as NotificationBroadcastReceiver builds it ("0": the push had no target). */
    private fun tapped(target: String) = Intent(context, NotificationAlertActivity::class.java)
        .putExtra("userIdNotificationFlow", "p-anna").putExtra("groupIdNotificationFlow", "g-lopez")
        .putExtra("targetIdNotificationFlow", target).putExtra("notificationFlow", true)

    private fun sheet(button: String): Dialog {
        // The same sheet layout carries either button, so the sheet is recognised by its button
        // text, and only once it is showing.
        waitUntil("the $button sheet") {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.btn_take_questions)?.text == button
        }
        return ShadowDialog.getLatestDialog()
    }

    private fun assertTakeSheetFor(title: String, minutes: Int): Dialog = sheet("Take Questionnaire").also {
        assertEquals(title, it.findViewById<TextView>(R.id.id_notification_detail).text.toString())
        assertEquals("It should only take about $minutes min", it.findViewById<TextView>(R.id.id_notification_time).text.toString())
    }

    @Test
    fun signedInItOffersTheTargetQuestionnaireOrElseTheList() {
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        start(NotificationAlertActivity::class.java, tapped("q-preop"))
        assertTakeSheetFor("Before Your Surgery", 5).findViewById<TextView>(R.id.btn_take_questions).performClick()
        // Tapping the take button passes the target id on to the questionnaire screen.
        assertEquals("q-preop", waitForStart(QuestionnairesActivity::class.java).getStringExtra("questionnaireId"))

        // no target, or one the server does not give her: the list
        for (target in listOf("0", "q-withdrawn")) {
            // Both the "0" marker and an id the server does not return lead to the list button.
            start(NotificationAlertActivity::class.java, tapped(target))
            sheet("View Questionnaires").findViewById<TextView>(R.id.btn_take_questions).performClick()
            waitForStart(QuestionnairesListActivity::class.java)
        }
    }

    @Test
    fun signedOutItSignsInAndGoesOnToTheQuestionnaire() {
        start(NotificationAlertActivity::class.java, tapped("q-recovery"))
        // Each waitForStart only yields an intent; start builds that screen so its own logic runs.
        // The chain goes from the alert screen to sign-in, then home, then back to the alert
        // screen.
        val signIn = start(SignInActivity::class.java, waitForStart(SignInActivity::class.java))
        signIn.findViewById<TextView>(R.id.et_email).text = "anna@example.com"
        signIn.findViewById<TextView>(R.id.et_password).text = "patient123"
        signIn.findViewById<TextView>(R.id.btn_sign_in).performClick()
        start(NavigationDrawerActivity::class.java, waitForStart(NavigationDrawerActivity::class.java))
        // The alert screen is started again from home after sign-in, still carrying the target, so
        // its sheet shows that questionnaire.
        start(NotificationAlertActivity::class.java, waitForStart(NotificationAlertActivity::class.java))
        assertTakeSheetFor("First Week at Home", 3)
    }
}
