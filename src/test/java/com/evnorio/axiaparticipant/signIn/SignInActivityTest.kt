package com.evnorio.axiaparticipant.signIn

import android.content.Context
import android.widget.TextView
import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.partner.partnerNavigationDrawer.PartnerNavigationDrawerActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.utils.AESUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInActivityTest : BackendTest() {

    /** Plays Firebase's part: the push token that the device was given. */
    private fun givePushToken(token: String) {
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
        waitUntil("the device to be registered") { anna.devices.isNotEmpty() }
        assertEquals("push-anna", anna.devices.single().deviceToken)
    }

    @Test
    fun aPartnerOpensThePartnerHome() {
        signIn("ben@example.com", "partner123", PartnerNavigationDrawerActivity::class.java)
        assertEquals("secondary", session.userType)
        assertTrue(session.isUserLoggedIn())
    }
}
