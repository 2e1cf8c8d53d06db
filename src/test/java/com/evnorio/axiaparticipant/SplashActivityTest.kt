/*
 * Checks where the launcher entry leads. It starts the splash screen through the manifest's launch
 * intent and asserts that the splash finishes itself. It then builds the screen the splash
 * started, so that screen must inflate, and returns that screen's class. The single test walks
 * through session states in order, and each step keeps what the earlier ones stored.
 */
package com.evnorio.axiaparticipant

import android.content.Context
import com.evnorio.axiaparticipant.partner.partnerNavigationDrawer.PartnerNavigationDrawerActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.signIn.SignInActivity
import com.evnorio.axiaparticipant.signUp.SignUpActivity
import com.evnorio.axiaparticipant.splash.SplashActivity
import com.evnorio.axiaparticipant.utils.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest : AppTest() {

    private fun launch(): Class<*> {
        // started as the launcher starts it
        val context = RuntimeEnvironment.getApplication() as Context
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(SplashActivity::class.java.name, launcher.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        assertTrue(splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        // the screen it opens inflates
        Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup()
        return Class.forName(next.component!!.className)
    }

    private fun storeSession(type: String) {
        val context = RuntimeEnvironment.getApplication() as Context
        SessionManager(WeakReference(context)).createLoginSession("token", "pat@example.com", type)
    }

    @Test
    fun routesByStoredSessionAndSignInState() {
        // With no stored session, the app opens sign-up.
        assertEquals(SignUpActivity::class.java, launch())

        // A stored primary session, with the signed-in flag still 0 from setup, opens sign-in.
        storeSession("primary")
        assertEquals(SignInActivity::class.java, launch())

        // With the flag at 1, the same primary session goes straight to the patient home.
        AxiaApplication.appActiveLoggedInState = 1
        assertEquals(NavigationDrawerActivity::class.java, launch())

        // With the flag still 1, a stored secondary session opens the partner home.
        storeSession("secondary")
        assertEquals(PartnerNavigationDrawerActivity::class.java, launch())
    }
}
