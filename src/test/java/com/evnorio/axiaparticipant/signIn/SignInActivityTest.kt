/*
 * Tests the sign-in screen against the test backend: wrong and right passwords, patient and
 * partner homes, a failing reply without a message, sign-in from a notification, and that stored
 * credentials are never printed. A successful patient sign-in is checked end to end. The session
 * receives the server's token, role, group, stage and encrypted credentials. The device's push
 * token is then registered with the participant.
 */
package com.evnorio.axiaparticipant.signIn

import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.partner.partnerNavigationDrawer.PartnerNavigationDrawerActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.utils.AESUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class SignInActivityTest : BackendTest() {

    /** Plays Firebase's part: the push token that the device was given. */
    private fun givePushToken(token: String) {
        // The entry is written with commit, which is synchronous, so it is in place before the
        // activity starts.
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
            .putString("|T|" + context.getString(R.string.gcm_defaultSenderId) + "|*",
                "{\"token\":\"$token\",\"appVersion\":\"0\",\"timestamp\":${System.currentTimeMillis()}}")
            .commit()
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndTheRightOneSignsIn() {
        givePushToken("push-anna")
        val activity = start(SignInActivity::class.java)
        activity.findViewById<TextView>(R.id.et_email).text = "anna@example.com"
        activity.findViewById<TextView>(R.id.et_password).text = "not-her-password"
        activity.findViewById<TextView>(R.id.btn_sign_in).performClick()
        // A rejected password shows the server's own message and opens no screen.
        waitUntil("the error") { snackbar(activity) != null }
        assertEquals("Invalid email or password", snackbar(activity))
        assertNull(nextStarted())

        activity.findViewById<TextView>(R.id.et_password).text = "patient123"
        activity.findViewById<TextView>(R.id.btn_sign_in).performClick()
        waitForStart(NavigationDrawerActivity::class.java)

        val anna = backend.store.participant("anna@example.com")!!
        assertEquals(backend.store.tokensOf("anna@example.com").single(), session.userAccessToken)
        assertEquals("primary", session.userType)
        assertEquals("Lopez Care Team", session.groupText)
        assertEquals("Preparing for Surgery", session.userStage)
        assertEquals(1, AxiaApplication.appActiveLoggedInState)
        assertEquals("anna@example.com", AESUtils.decrypt(session.emailEncrypt))
        assertEquals("patient123", AESUtils.decrypt(session.passwordEncrypt))
        // Device registration is awaited separately, since it need not be finished when the home
        // screen starts.
        waitUntil("the device to be registered") { anna.devices.isNotEmpty() }
        assertEquals("push-anna", anna.devices.single().deviceToken)
    }

    @Test
    fun aPartnerOpensThePartnerHome() {
        signIn("ben@example.com", "partner123", PartnerNavigationDrawerActivity::class.java)
        assertEquals("secondary", session.userType)
        assertTrue(session.isUserLoggedIn())
    }

    @Test
    fun anErrorWithoutAMessageIsShown() {
        // A 500 with no body must fall back to the generic message.
        answer("participants/auth/login", 500)
        val activity = start(SignInActivity::class.java)
        activity.findViewById<TextView>(R.id.et_email).text = "anna@example.com"
        activity.findViewById<TextView>(R.id.et_password).text = "patient123"
        activity.findViewById<TextView>(R.id.btn_sign_in).performClick()
        waitUntil("the error") { snackbar(activity) != null }
        assertEquals("Something went wrong", snackbar(activity))
    }

    @Test
    fun theStoredCredentialsStayOutOfTheLog() {
        session.setBiometric(true)
        session.setUserEmailEncrypt(AESUtils.encrypt("anna@example.com"))
        session.setUserPasswordEncrypt(AESUtils.encrypt("patient123"))
        val log = ByteArrayOutputStream()
        val out = System.out
        // System.out is swapped for a buffer and restored in finally, so a failing sign-in cannot
        // leave later tests writing into it.
        System.setOut(PrintStream(log, true))
        try {
            signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        } finally {
            System.setOut(out)
        }
        // Both ciphertexts and the plain email are searched for, and a failed check's message
        // names the string that was found.
        for (secret in listOf(session.emailEncrypt!!, session.passwordEncrypt!!, "anna@example.com"))
            assertFalse(secret, log.toString().contains(secret))
    }

    /** Signs in on a sign-in screen opened from a notification to that participant. */
    private fun signInFromNotification(email: String, password: String, flow: Boolean, next: Class<*>) {
        val p = backend.store.participant(email)!!
        // The extras carry the participant's id, group and the notificationFlow flag, as a
        // notification would supply them.
        val activity = start(SignInActivity::class.java, Intent(context, SignInActivity::class.java)
            .putExtra("userIdNotificationFlow", p._id).putExtra("groupIdNotificationFlow", p.group).putExtra("notificationFlow", flow))
        activity.findViewById<TextView>(R.id.et_email).text = email
        activity.findViewById<TextView>(R.id.et_password).text = password
        activity.findViewById<TextView>(R.id.btn_sign_in).performClick()
        waitForStart(next)
    }

    @Test
    fun signingInFromANotificationOpensTheHome() {
        // With the flag either false or true, sign-in still ends at the home that fits the
        // account's role.
        signInFromNotification("anna@example.com", "patient123", false, NavigationDrawerActivity::class.java)
        signInFromNotification("ben@example.com", "partner123", true, PartnerNavigationDrawerActivity::class.java)
    }
}
