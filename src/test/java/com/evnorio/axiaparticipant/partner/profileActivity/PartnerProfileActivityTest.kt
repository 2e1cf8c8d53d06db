/*
 * Tests the partner profile screen for Ben against the test backend. It checks the details shown,
 * switches that write preferences to the server or the biometric flag to the session, and a logout
 * that clears both the session and the server's token. It also checks that failed calls show a
 * generic error. Each test starts through profile(), which enables biometrics, signs in, opens the
 * screen and waits for the name. The failure test counts error snackbars across the whole window,
 * so each step waits for one more than the last.
 */
package com.evnorio.axiaparticipant.partner.profileActivity

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.partner.partnerNavigationDrawer.PartnerNavigationDrawerActivity
import com.evnorio.axiaparticipant.signUp.SignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PartnerProfileActivityTest : BackendTest() {

    /**
     * Biometrics are made available before the screen opens, and the name check waits until the
     * profile fetch has filled the screen.
     */
    private fun profile(): PartnerProfileActivity {
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        signIn("ben@example.com", "partner123", PartnerNavigationDrawerActivity::class.java)
        val profile = start(PartnerProfileActivity::class.java)
        waitUntil("the profile") { profile.text(R.id.tv_name) == "Ben Lopez" }
        return profile
    }

    private fun PartnerProfileActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheProfileAndItsSwitchesSetThePreferences() {
        val profile = profile()
        assertEquals("Lopez Care Team", profile.findViewById<TextView>(R.id.id_group_text).text.toString())
        assertEquals("ben@example.com", profile.text(R.id.tv_email_partner))
        assertEquals("12 Elm Street Austin, TX 78701", profile.text(R.id.tv_address))
        assertEquals("Preparing for Surgery", profile.text(R.id.tv_stage_partner))
        assertEquals("01/12/2027", profile.text(R.id.tv_surgery_date_partner))

        val email = profile.findViewById<Switch>(R.id.switch_email_notifications)
        val push = profile.findViewById<Switch>(R.id.switch_push_notifications)
        assertTrue(email.isChecked && push.isChecked)
        val ben = backend.store.participant("ben@example.com")!!
        // The notification switches save through the server, so the test waits on the stored
        // preferences instead of asserting at once.
        touch(email)
        waitUntil("email notifications off") { !ben.preferences.emailNotifications }
        touch(push)
        waitUntil("push notifications off") { !ben.preferences.pushNotifications }

        val fingerprint = profile.findViewById<Switch>(R.id.switch_fingerprint)
        touch(fingerprint)
        // The fingerprint switch writes the session directly, so no wait is needed.
        assertTrue(session.bioMetric!!)
        touch(fingerprint)
        assertFalse(session.bioMetric!!)
    }

    @Test
    fun logoutEndsTheSessionHereAndOnTheServer() {
        val profile = profile()
        // Read before logout, because logout empties the stored token.
        val token = session.userAccessToken
        profile.findViewById<View>(R.id.btn_logout).performClick()
        waitForStart(SignUpActivity::class.java)
        assertFalse(session.isUserLoggedIn())
        assertEquals("", session.userAccessToken)
        assertEquals("", session.emailEncrypt)
        assertEquals("", session.passwordEncrypt)
        // The server no longer knows the old token either.
        assertNull(backend.store.sessionParticipant(token))
    }

    /**
     * Counts every snackbar in the window that has the generic error text, so ones from earlier
     * steps that are still showing are included.
     */
    private fun failures(profile: PartnerProfileActivity) =
        views(profile.window.decorView, R.id.snackbar_text).count { (it as TextView).text == "Something went wrong" }

    @Test
    fun anUpdateLogoutOrFetchThatFailsWithoutAMessageIsReported() {
        val profile = profile()
        // A 400 reply carrying no message.
        answer("participants/me", 400)
        touch(profile.findViewById<Switch>(R.id.switch_email_notifications))
        waitUntil("the update's failure") { failures(profile) == 1 }
        answer("sessions/logout", 500)
        profile.findViewById<View>(R.id.btn_logout).performClick()
        waitUntil("the logout's failure") { failures(profile) == 2 }
        // A failed logout leaves the user signed in.
        assertTrue(session.isUserLoggedIn())
        answer("participants/me", 500)
        profile.onRefresh()
        waitUntil("the fetch's failure") { failures(profile) == 3 }
        // A failed refresh still hides the loading indicator.
        assertEquals(View.GONE, profile.findViewById<View>(R.id.loading_indicator).visibility)
    }
}
