/*
 * Drives the resend-invite-code screen under Robolectric against the test backend, reaching it the
 * way a user does: by tapping the icon on the invite-code field in sign-up. The first test puts
 * three emails through one screen. An unknown email and an already set-up account each leave a
 * snackbar and start nothing. A pending account returns to sign-up with a fresh code, which then
 * signs up. The second test forces three failing replies and checks that each one shows the
 * generic message.
 */
package com.evnorio.axiaparticipant.resentInviteCode

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.patient.welcome.WelcomeActivity
import com.evnorio.axiaparticipant.signUp.SignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityResendInviteCodeTest : BackendTest() {

    /** A tap on the invite-code field's right-hand icon, as a finger gives it. */
    private fun tapInviteCodeIcon(signUp: SignUpActivity) {
        // The point is two pixels inside the field's right edge and halfway down, where a
        // right-hand compound drawable sits; with the field at screen x 100 and 400 pixels wide, x
        // is 498.
        val field = signUp.findViewById<EditText>(R.id.et_invite_code)
        val onScreen = IntArray(2).also(field::getLocationOnScreen)
        val x = onScreen[0] + field.width - 2f
        val y = onScreen[1] + field.height / 2f
        // Both events share this down time and the up comes 50 ms later, so together they read as
        // one short tap.
        val down = SystemClock.uptimeMillis()
        for ((action, time) in listOf(MotionEvent.ACTION_DOWN to down, MotionEvent.ACTION_UP to down + 50)) {
            // raw coordinates are the screen's, the view gets its own
            val event = MotionEvent.obtain(down, time, action, x, y, 0)
            event.offsetLocation(-onScreen[0].toFloat(), -onScreen[1].toFloat())
            field.dispatchTouchEvent(event)
        }
    }

    @Test
    fun aNewCodeIsSentAndVerifies() {
        tapInviteCodeIcon(start(SignUpActivity::class.java))
        // The resend screen is started from the intent that sign-up fired, so it is the screen the
        // icon tap opened.
        val resend = start(ActivityResendInviteCode::class.java, waitForStart(ActivityResendInviteCode::class.java))

        resend.findViewById<EditText>(R.id.et_email).setText("nobody@example.com")
        resend.findViewById<TextView>(R.id.btn_send_email_invite_code).performClick()
        waitUntil("the error") { snackbar(resend) != null }
        // An unknown email is refused with the server's own text.
        assertEquals("No invitation found for this email", snackbar(resend))
        assertNull(nextStarted())

        // Anna has signed up, so her invitation is no longer pending
        resend.findViewById<EditText>(R.id.et_email).setText("anna@example.com")
        resend.findViewById<TextView>(R.id.btn_send_email_invite_code).performClick()
        waitUntil("the refusal") { snackbar(resend) == "This account is already set up. Please sign in" }
        // The refusal must not have issued a code to the set-up account.
        assertNull(backend.store.participant("anna@example.com")!!.inviteCode)
        assertNull(nextStarted())

        resend.findViewById<EditText>(R.id.et_email).setText("carla@example.com")
        resend.findViewById<TextView>(R.id.btn_send_email_invite_code).performClick()
        // A successful resend goes back to sign-up, and the confirmation appears there rather than
        // on the resend screen.
        val signUp = start(SignUpActivity::class.java, waitForStart(SignUpActivity::class.java))
        assertEquals("Invite code sent", snackbar(signUp))
        val code = backend.store.participant("carla@example.com")!!.inviteCode!!
        // The stored code must differ from the account's original code, which shows that a new one
        // was issued.
        assertNotEquals("CARLA1", code)

        signUp.findViewById<EditText>(R.id.et_email).setText("carla@example.com")
        signUp.findViewById<EditText>(R.id.et_invite_code).setText(code)
        signUp.findViewById<TextView>(R.id.btn_sign_up).performClick()
        // Reaching the patient welcome shows that the server accepted the newly issued code.
        waitForStart(WelcomeActivity::class.java)
    }

    @Test
    fun aFailureWithoutAMessageIsShown() {
        val resend = start(ActivityResendInviteCode::class.java)
        resend.findViewById<EditText>(R.id.et_email).setText("carla@example.com")
        // The index counts the snackbars already shown, so each round waits for one more
        // snackbar_text view instead of reading the previous message.
        for ((shown, reply) in listOf(404 to "{}", 500 to "{}", 500 to "not json").withIndex()) {
            // The rounds cover a 404 and a 500 with an empty JSON body, then a 500 whose body is
            // not JSON.
            answer("participants/resend-invite", reply.first, reply.second)
            resend.findViewById<TextView>(R.id.btn_send_email_invite_code).performClick()
            waitUntil("the failure after $reply") { views(resend.window.decorView, R.id.snackbar_text).size > shown }
            assertEquals("Something went Wrong", snackbar(resend))
        }
        assertNull(nextStarted())
    }
}
