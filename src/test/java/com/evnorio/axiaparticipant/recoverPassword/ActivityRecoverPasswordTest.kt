/*
 * Drives password recovery under Robolectric against a test backend. The flow has three steps:
 * email, then PIN, then new password. Each step is a fragment in `fragment_container`, which
 * `shown` reads and `waitFor` polls until the expected step is on top. `pinOf` reads the PIN the
 * store issued. `failsOn` fixes failing replies for one endpoint and later removes them. Tests
 * check that the stored password changes only after a successful last step.
 */
package com.evnorio.axiaparticipant.recoverPassword

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.signIn.SignInActivity
import com.evnorio.axiaparticipant.utils.AESUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityRecoverPasswordTest : BackendTest() {

    /**
     * The step currently in the container, or null if none is attached.
     */
    private fun ActivityRecoverPassword.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun ActivityRecoverPassword.waitFor(step: Class<out Fragment>) =
        waitUntil(step.simpleName) { step.isInstance(shown()) }

    private fun ActivityRecoverPassword.click(id: Int) = findViewById<View>(id).performClick()

    /** Step one: asks for a PIN for the email; the PIN step opens. */
    private fun ActivityRecoverPassword.requestPin(email: String) {
        findViewById<EditText>(R.id.et_email).setText(email)
        click(R.id.btn_send_email_recovery)
        // The PIN field exists only once this step is shown, so callers may fill it right after.
        waitFor(FragmentVerifyPin::class.java)
    }

    /** Each status, with a body without a message, on that path shows the generic failure. */
    private fun ActivityRecoverPassword.failsOn(path: String, statuses: List<Int>, button: Int) {
        for (status in statuses) {
            // Counting snackbars first makes each status wait for a new snackbar rather than an
            // earlier one.
            val shown = views(window.decorView, R.id.snackbar_text).size
            answer(path, status)
            click(button)
            waitUntil("the failure after $status") { views(window.decorView, R.id.snackbar_text).size > shown }
            assertEquals("Something went wrong", snackbar(this))
        }
        // Removing the fixed reply lets later requests on this path reach the store again, which
        // the next steps of the test depend on.
        backend.fixed.remove(path)
    }

    /** The PIN that the recovery email would carry. */
    private fun pinOf(email: String) = backend.store.participant(email)!!.pin!!

    @Test
    fun theNewPasswordSignsInAndTheOldOneIsRefused() {
        val activity = start(ActivityRecoverPassword::class.java)
        activity.findViewById<EditText>(R.id.et_email).setText("nobody@example.com")
        activity.click(R.id.btn_send_email_recovery)
        waitUntil("the error") { snackbar(activity) != null }
        assertEquals("No account found for this email", snackbar(activity))

        activity.requestPin("anna@example.com")
        val pin = pinOf("anna@example.com")

        // This picks a PIN that must differ from the real one. If the real one is "0000", the test
        // sends "1111"; otherwise it sends "0000".
        activity.findViewById<EditText>(R.id.pin_view).setText(if (pin == "0000") "1111" else "0000")
        activity.click(R.id.btn_send_recovery_pin)
        waitUntil("the PIN refused") { snackbar(activity) == "The PIN is not valid" }

        activity.findViewById<EditText>(R.id.pin_view).setText(pin)
        activity.click(R.id.btn_send_recovery_pin)
        activity.waitFor(FragmentRecoverNewPassword::class.java)
        activity.findViewById<EditText>(R.id.et_password).setText("Fresh-Start")
        // The two entries differ only in case and must be refused.
        activity.findViewById<EditText>(R.id.et_confirm_password).setText("fresh-start")
        activity.click(R.id.btn_send_request)
        waitUntil("the case mismatch refused") { snackbar(activity) == "Passwords do not match" }
        // After the refusal, the stored password is still the old one.
        assertEquals("patient123", backend.store.participant("anna@example.com")!!.password)
        activity.findViewById<EditText>(R.id.et_password).setText("fresh-start")
        activity.findViewById<EditText>(R.id.et_confirm_password).setText("fresh-start")
        activity.click(R.id.btn_send_request)
        waitForStart(SignInActivity::class.java)
        assertEquals("fresh-start", backend.store.participant("anna@example.com")!!.password)
        // The session keeps the new password encrypted, and decrypting it with `AESUtils` must
        // give it back.
        assertEquals("fresh-start", AESUtils.decrypt(session.passwordEncrypt))

        val signInScreen = start(SignInActivity::class.java)
        signInScreen.findViewById<EditText>(R.id.et_email).setText("anna@example.com")
        signInScreen.findViewById<EditText>(R.id.et_password).setText("patient123")
        signInScreen.findViewById<TextView>(R.id.btn_sign_in).performClick()
        waitUntil("the refusal") { snackbar(signInScreen) != null }
        assertEquals("Invalid email or password", snackbar(signInScreen))
        // The refused sign-in starts no activity.
        assertNull(nextStarted())
        signIn("anna@example.com", "fresh-start", NavigationDrawerActivity::class.java)
    }

    @Test
    fun theBackArrowsReturnToTheEmailStep() {
        val activity = start(ActivityRecoverPassword::class.java)
        // The back arrow on the first step shows a new email fragment instance, not the same one.
        val first = activity.shown()
        activity.click(R.id.iv_back)
        activity.waitFor(FragmentRecoverPassEmail::class.java)
        assertNotSame(first, activity.shown())

        activity.requestPin("anna@example.com")
        activity.click(R.id.iv_back)
        activity.waitFor(FragmentRecoverPassEmail::class.java)

        activity.requestPin("anna@example.com")
        activity.findViewById<EditText>(R.id.pin_view).setText(pinOf("anna@example.com"))
        activity.click(R.id.btn_send_recovery_pin)
        activity.waitFor(FragmentRecoverNewPassword::class.java)
        // The new-password step goes back through `tv_back`, not `iv_back`.
        activity.click(R.id.tv_back)
        activity.waitFor(FragmentRecoverPassEmail::class.java)
        // Leaving at the last step keeps the old password.
        assertEquals("patient123", backend.store.participant("anna@example.com")!!.password)
    }

    @Test
    fun eachStepShowsAFailureWithoutAMessage() {
        val activity = start(ActivityRecoverPassword::class.java)
        activity.findViewById<EditText>(R.id.et_email).setText("anna@example.com")
        // Each of the four statuses must show the generic message on the email step.
        activity.failsOn("participants/request-reset-password", listOf(401, 403, 500, 404), R.id.btn_send_email_recovery)
        activity.requestPin("anna@example.com")
        activity.findViewById<EditText>(R.id.pin_view).setText(pinOf("anna@example.com"))
        activity.failsOn("participants/verify-pin", listOf(500, 404), R.id.btn_send_recovery_pin)
        // With the fixed reply removed, the same PIN now passes.
        activity.click(R.id.btn_send_recovery_pin)
        activity.waitFor(FragmentRecoverNewPassword::class.java)
        activity.findViewById<EditText>(R.id.et_password).setText("fresh-start")
        activity.findViewById<EditText>(R.id.et_confirm_password).setText("fresh-start")
        activity.failsOn("participants/reset-password", listOf(500, 404), R.id.btn_send_request)
        assertEquals("patient123", backend.store.participant("anna@example.com")!!.password)
    }
}
