/*
 * Tests the sign-up screen, where the server verifies an email and invite code before anything is
 * created. A wrong code shows the server's message and issues no sign-up token. A right code opens
 * the patient or partner welcome, passing name, email and the issued sign-up token, and finishes
 * sign-up. A failing status without a message shows the generic text.
 */
package com.evnorio.axiaparticipant.signUp

import android.widget.EditText
import android.widget.TextView
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.partner.welcome.PartnerWelcomeActivity
import com.evnorio.axiaparticipant.patient.welcome.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignUpActivityTest : BackendTest() {

    /**
     * Fills both fields and taps sign-up, the three steps every test here repeats.
     */
    private fun SignUpActivity.submit(email: String, code: String) {
        findViewById<EditText>(R.id.et_email).setText(email)
        findViewById<EditText>(R.id.et_invite_code).setText(code)
        findViewById<TextView>(R.id.btn_sign_up).performClick()
    }

    @Test
    fun aWrongCodeShowsTheServersMessageAndThePatientsCodeOpensHerWelcome() {
        val activity = start(SignUpActivity::class.java)
        activity.submit("carla@example.com", "WRONG1")
        waitUntil("the error") { snackbar(activity) != null }
        assertEquals("The email or invite code is not valid", snackbar(activity))
        assertNull(nextStarted())
        // No sign-up token may be issued for a rejected code.
        assertTrue(backend.store.tokensOf("carla@example.com", "signup").isEmpty())

        activity.submit("carla@example.com", "CARLA1")
        val welcome = waitForStart(WelcomeActivity::class.java)
        assertEquals("Carla Diaz", welcome.getStringExtra("name"))
        assertEquals("carla@example.com", welcome.getStringExtra("email"))
        // Exactly one sign-up token exists, and it is the one handed to the welcome screen.
        assertEquals(backend.store.tokensOf("carla@example.com", "signup").single(), welcome.getStringExtra("preSignUpToken"))
        // Sign-up finishes itself, so going back does not return to it.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPartnersCodeOpensThePartnerWelcome() {
        start(SignUpActivity::class.java).submit("dan@example.com", "DAN123")
        val welcome = waitForStart(PartnerWelcomeActivity::class.java)
        assertEquals("Dan Diaz", welcome.getStringExtra("name"))
        assertEquals("dan@example.com", welcome.getStringExtra("email"))
        // A partner's code goes through the same verification but must reach the partner welcome,
        // carrying the same three extras.
        assertEquals(backend.store.tokensOf("dan@example.com", "signup").single(), welcome.getStringExtra("preSignUpToken"))
    }

    @Test
    fun anErrorWithoutAMessageOrAnUnlistedStatusShowsAFailure() {
        val activity = start(SignUpActivity::class.java)
        // The index counts the snackbars already shown, so each round waits for a new one instead
        // of reading the last.
        for ((shown, status) in listOf(500, 404).withIndex()) {
            // Neither reply has a body, and both the 500 and the 404 must give the generic
            // message.
            answer("participants/verify", status)
            activity.submit("carla@example.com", "CARLA1")
            waitUntil("the failure after $status") { views(activity.window.decorView, R.id.snackbar_text).size > shown }
            assertEquals("Something went wrong", snackbar(activity))
        }
        // A failed verification must never open a welcome screen.
        assertNull(nextStarted())
    }
}
