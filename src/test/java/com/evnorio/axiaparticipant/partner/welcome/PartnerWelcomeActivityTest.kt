/*
 * Tests the partner welcome screen that completes sign-up. After an invite-code sign-up, the
 * screen opens prefilled with the invited name and email, and it refuses mismatched passwords
 * before anything is saved. On success it stores the password, clears the invite code and goes to
 * sign-in with the fingerprint choice kept. The second test opens the screen directly with its
 * extras and checks that each of three kinds of failed reply adds one generic error.
 */
package com.evnorio.axiaparticipant.partner.welcome

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.widget.TextView
import android.view.View
import android.widget.EditText
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.partner.partnerNavigationDrawer.PartnerNavigationDrawerActivity
import com.evnorio.axiaparticipant.signIn.SignInActivity
import com.evnorio.axiaparticipant.signUp.SignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class PartnerWelcomeActivityTest : BackendTest() {

    private fun PartnerWelcomeActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun PartnerWelcomeActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun theChosenPasswordSignsInWithFingerprintSignInOnAndAMismatchIsRefused() {
        // Biometrics are reported available, so the fingerprint switch can be turned on.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val signUp = start(SignUpActivity::class.java)
        signUp.findViewById<EditText>(R.id.et_email).setText("dan@example.com")
        signUp.findViewById<EditText>(R.id.et_invite_code).setText("DAN123")
        signUp.findViewById<View>(R.id.btn_sign_up).performClick()
        // The intent that sign-up started launches the welcome screen, carrying the name and email
        // checked below.
        val activity = start(PartnerWelcomeActivity::class.java, waitForStart(PartnerWelcomeActivity::class.java))
        assertEquals("Dan Diaz", activity.findViewById<EditText>(R.id.et_name).text.toString())
        assertEquals("dan@example.com", activity.findViewById<EditText>(R.id.et_email).text.toString())

        activity.type(R.id.et_password, "dan-pass")
        // The confirmation differs from the password by one character.
        activity.type(R.id.et_confirm_password, "dan-pas")
        activity.click(R.id.switch_fingerprint)
        activity.click(R.id.checkbox_terms_and_conditions)
        activity.click(R.id.btn_complete_sign_up)
        waitUntil("the mismatch refused") { snackbar(activity) == "Passwords do not match" }
        // The mismatch is refused before any password is stored.
        assertNull(backend.store.participant("dan@example.com")!!.password)

        activity.type(R.id.et_confirm_password, "dan-pass")
        activity.click(R.id.btn_complete_sign_up)
        waitForStart(SignInActivity::class.java)
        val dan = backend.store.participant("dan@example.com")!!
        assertEquals("dan-pass", dan.password)
        // Completing sign-up consumes the invite code.
        assertNull(dan.inviteCode)

        signIn("dan@example.com", "dan-pass", PartnerNavigationDrawerActivity::class.java)
        // The fingerprint choice made during sign-up is in the session after signing in.
        assertEquals(true, session.bioMetric)
    }

    @Test
    fun aSignUpThatFailsWithoutAMessageIsReported() {
        // Started directly with the name, email and pre-sign-up token extras; the fingerprint
        // switch is left off.
        val activity = start(PartnerWelcomeActivity::class.java, Intent(context, PartnerWelcomeActivity::class.java)
            .putExtra("name", "Dan Diaz").putExtra("email", "dan@example.com").putExtra("preSignUpToken", "t"))
        activity.type(R.id.et_password, "dan-pass")
        activity.type(R.id.et_confirm_password, "dan-pass")
        activity.click(R.id.checkbox_terms_and_conditions)
        // an error body without a message, a status the screen does not list, an unreadable reply
        listOf(500 to "{}", 400 to "{}", 200 to "[]").forEachIndexed { i, (status, body) ->
            answer("participants/complete-signup", status, body)
            activity.click(R.id.btn_complete_sign_up)
            // The count adds up across the loop, so round i expects i + 1 generic errors.
            waitUntil("failure ${i + 1}") {
                views(activity.window.decorView, R.id.snackbar_text).count { (it as TextView).text == "Something went wrong" } == i + 1
            }
        }
    }
}
