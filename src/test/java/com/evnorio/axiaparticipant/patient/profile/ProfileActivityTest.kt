/*
 * Exercises the patient profile screen. It covers the fields and support person loaded from the
 * server, the notification and fingerprint switches, logout, and failures of the profile and help
 * requests. profile() sets whether the device can use biometrics, then signs in, starts the screen
 * and waits until the name has loaded. Results are checked in the views and in the backend's store
 * or the local session.
 */
package com.evnorio.axiaparticipant.patient.profile

import android.hardware.biometrics.BiometricManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.signUp.SignUpActivity
import com.google.android.material.navigation.NavigationView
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
class ProfileActivityTest : BackendTest() {

    private fun profile(biometrics: Boolean = true): ProfileActivity {
        // Set on the shadow before sign-in and before the screen starts, so the value is in place
        // whenever the screen asks.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(biometrics)
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        val profile = start(ProfileActivity::class.java)
        // The name appearing marks the profile reply as handled.
        waitUntil("the profile") { profile.text(R.id.tv_name) == "Anna Lopez" }
        return profile
    }

    private fun ProfileActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheProfileAndItsSwitchesSetThePreferences() {
        val profile = profile()
        assertEquals("anna@example.com", profile.text(R.id.tv_email_patient))
        assertEquals("12 Elm Street Austin, TX 78701", profile.text(R.id.tv_address))
        assertEquals("01/12/2027", profile.text(R.id.tv_surgery_date))
        assertEquals("Preparing for Surgery", profile.text(R.id.tv_stage))
        val supportPerson = profile.findViewById<RecyclerView>(R.id.recycler_support_people).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Ben Lopez", supportPerson.findViewById<TextView>(R.id.tv_support_person_name).text.toString())
        assertEquals("ben@example.com", supportPerson.findViewById<TextView>(R.id.tv_support_person_email).text.toString())

        val email = profile.findViewById<Switch>(R.id.switch_email_notifications)
        val push = profile.findViewById<Switch>(R.id.switch_push_notifications)
        // The seeded preferences have push on and email off.
        assertTrue(push.isChecked)
        assertFalse(email.isChecked)
        val anna = backend.store.participant("anna@example.com")!!
        // Each switch change is sent to the server; the test waits on the stored preference, not
        // on the view.
        touch(email)
        waitUntil("email notifications on") { anna.preferences.emailNotifications }
        touch(push)
        waitUntil("push notifications off") { !anna.preferences.pushNotifications }
        // Turning push off must not undo the earlier email change.
        assertTrue(anna.preferences.emailNotifications)

        val fingerprint = profile.findViewById<Switch>(R.id.switch_fingerprint)
        // The fingerprint switch is checked in the session right after each touch, with no wait.
        touch(fingerprint)
        assertTrue(session.bioMetric!!)
        touch(fingerprint)
        assertFalse(session.bioMetric!!)
    }

    @Test
    fun offlineASwitchGoesBackAndWithoutBiometricsTheFingerprintRowIsHidden() {
        // Biometrics are turned on in the session first, so the assertion below shows the screen
        // turning the flag off when the device cannot authenticate.
        session.setBiometric(true)
        val profile = profile(biometrics = false)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.layout_fingerprint_toggle).visibility)
        assertFalse(session.bioMetric!!)

        // Marks the default network inactive so the screen sees itself as offline.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        val email = profile.findViewById<Switch>(R.id.switch_email_notifications)
        touch(email)
        // Offline, the switch goes back off, the no_internet text is shown, and the server keeps
        // email off.
        assertFalse(email.isChecked)
        assertEquals(context.getString(R.string.no_internet), snackbar(profile))
        assertFalse(backend.store.participant("anna@example.com")!!.preferences.emailNotifications)
    }

    @Test
    fun logoutEndsTheSessionHereAndOnTheServer() {
        val profile = profile()
        // Read before logout, since logout empties the session's token.
        val token = session.userAccessToken
        profile.findViewById<View>(R.id.btn_logout).performClick()
        waitForStart(SignUpActivity::class.java)
        assertFalse(session.isUserLoggedIn())
        assertEquals("", session.userAccessToken)
        assertEquals("", session.emailEncrypt)
        assertEquals("", session.passwordEncrypt)
        // The server no longer maps the old token to a participant.
        assertNull(backend.store.sessionParticipant(token))
    }

    @Test
    fun aFailedProfileOrHelpRequestHidesTheLoaderAndSaysSo() {
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        // Sets a 500 reply for the profile request before the screen starts, so its first load
        // fails.
        answer("participants/me", 500, "{}")
        val profile = start(ProfileActivity::class.java)
        val loader = profile.findViewById<View>(R.id.loading_indicator)
        waitUntil("the error") { snackbar(profile) == "Something went wrong" && loader.visibility == View.GONE }

        // An empty 200 body for the help contact request also ends in the generic error.
        answer("participants/my/partners/contact", 200, "")
        profile.findViewById<NavigationView>(R.id.nav_view_bottom).menu.performIdentifierAction(R.id.nav_help, 0)
        assertEquals(View.VISIBLE, loader.visibility)
        waitUntil("the loader to hide") { loader.visibility == View.GONE }
        // Two error snackbars, one for each failed request, are in the window.
        assertEquals(2, views(profile.window.decorView, R.id.snackbar_text).count { (it as TextView).text == "Something went wrong" })
    }
}
