/*
 * Checks what happens when the home screen sends a token the server no longer knows. The session
 * is cleared and sign-in opens in a fresh task, flagged UnAuth, and its snackbar explains the
 * expiry.
 */
package com.evnorio.axiaparticipant.signIn

import android.content.Intent
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionExpiryTest : BackendTest() {

    @Test
    fun aTokenTheServerNoLongerKnowsEndsTheSessionAndSignInSaysSo() {
        val home = signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        backend.store.tokens.clear()

        // Restarting home from its own intent makes it call the server with the dropped token.
        start(NavigationDrawerActivity::class.java, home)
        val signIn = waitForStart(SignInActivity::class.java)
        assertTrue(signIn.getBooleanExtra("UnAuth", false))
        assertTrue(signIn.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(session.isUserLoggedIn())
        assertEquals("", session.userAccessToken)

        // The expiry message only appears once the sign-in screen is actually started from that
        // intent.
        assertEquals("Your session has expired. Please login again to continue", snackbar(start(SignInActivity::class.java, signIn)))
    }
}
