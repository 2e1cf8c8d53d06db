/*
 * Checks fingerprint sign-in on the sign-in screen using Robolectric's biometric prompt shadow.
 * Credentials are stored encrypted in the session, as an earlier sign-in would leave them. With
 * the biometric flag on, the prompt opens on start and its success signs in with those
 * credentials. With the flag off, neither the prompt nor the fingerprint icon appears.
 */
package com.evnorio.axiaparticipant.signIn

import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.utils.AESUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiometricSignInTest : BackendTest() {

    /** What a previous sign-in with fingerprint sign-in on leaves on the device. */
    private fun fingerprintSignInOn(email: String, password: String) {
        // All three values are needed: the flag turns the prompt on, and the encrypted pair is
        // what a successful prompt signs in with.
        session.setBiometric(true)
        session.setUserEmailEncrypt(AESUtils.encrypt(email))
        session.setUserPasswordEncrypt(AESUtils.encrypt(password))
    }

    @Test
    fun thePromptOpensAtOnceAndItsSuccessSignsInWithTheStoredCredentials() {
        fingerprintSignInOn("anna@example.com", "patient123")
        start(SignInActivity::class.java)
        // The prompt opens with no tap, so the test only waits for it.
        waitUntil("the prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitForStart(NavigationDrawerActivity::class.java)
        // The backend issued exactly one token and the session holds it, while the encrypted email
        // and the flag survive the sign-in.
        assertEquals(backend.store.tokensOf("anna@example.com").single(), session.userAccessToken)
        assertEquals("anna@example.com", AESUtils.decrypt(session.emailEncrypt))
        assertEquals(true, session.bioMetric)
    }

    @Test
    fun withFingerprintSignInOffNoPromptOpens() {
        session.setUserEmailEncrypt(AESUtils.encrypt("anna@example.com"))
        session.setUserPasswordEncrypt(AESUtils.encrypt("patient123"))
        val activity = start(SignInActivity::class.java)
        // Idling the main looper lets any posted prompt appear before its absence is asserted.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertEquals(View.GONE, activity.findViewById<ImageView>(R.id.bio_click).visibility)
    }
}
