/*
 * Runs the welcome flow that follows invite-code sign-up, under Robolectric against a test
 * backend. `welcome` verifies Carla's code on the sign-up screen and opens the resulting
 * `WelcomeActivity`. `page` waits until the top fragment is the wanted page and returns its view.
 * `firstPage` fills the password page and moves on, and `failsOn` checks that each failed
 * complete-signup reply shows the generic message. Tests read the outcome from `backend.store` and
 * from `session.bioMetric` on the next sign-in.
 */
package com.evnorio.axiaparticipant.patient.welcome

import android.hardware.biometrics.BiometricManager
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.patient.welcome.fragmentAddSupportPerson.FragmentAddSupportPerson
import com.evnorio.axiaparticipant.patient.welcome.fragmentCompleteSignUp.FragmentCompleteSignUp
import com.evnorio.axiaparticipant.patient.welcome.fragment_welcome.FragmentWelcome
import com.evnorio.axiaparticipant.signIn.SignInActivity
import com.evnorio.axiaparticipant.signUp.SignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest : BackendTest() {

    /** Carla verifies her invite code on the sign-up screen, which opens her welcome. */
    private fun welcome(): WelcomeActivity {
        val signUp = start(SignUpActivity::class.java)
        signUp.findViewById<EditText>(R.id.et_email).setText("carla@example.com")
        signUp.findViewById<EditText>(R.id.et_invite_code).setText("CARLA1")
        signUp.findViewById<View>(R.id.btn_sign_up).performClick()
        // `waitForStart` yields the intent the sign-up screen fired, and `start` launches it so
        // the test drives the welcome screen.
        return start(WelcomeActivity::class.java, waitForStart(WelcomeActivity::class.java))
    }

    /** The page on top, once it is the given one. */
    private fun WelcomeActivity.page(type: Class<out Fragment>): View {
        // Fragments are listed in the order added, so the last one is the page on top. The swap
        // may not be done when a click returns, so `waitUntil` polls for it.
        waitUntil(type.simpleName) { type.isInstance(supportFragmentManager.fragments.lastOrNull()) }
        return supportFragmentManager.fragments.last().requireView()
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    /** Fills the first page and goes on. */
    private fun WelcomeActivity.firstPage(password: String, confirm: String, fingerprint: Boolean): View {
        val page = page(FragmentWelcome::class.java)
        page.type(R.id.et_password, password)
        page.type(R.id.et_confirm_password, confirm)
        // Clicking toggles the switch, so it is clicked only when fingerprint is wanted.
        if (fingerprint) page.click(R.id.switch_fingerprint)
        // The checkbox is clicked only when unchecked, because clicking toggles it. When
        // `firstPage` is called again on the same page, the terms stay accepted instead of being
        // unticked.
        if (!page.findViewById<CompoundButton>(R.id.checkbox_terms_and_conditions).isChecked)
            page.click(R.id.checkbox_terms_and_conditions)
        page.click(R.id.btn_add_people)
        return page
    }

    /** Each complete-signup reply, without a message, shows the generic failure. */
    private fun WelcomeActivity.failsOn(replies: List<Pair<Int, String>>, send: () -> Unit) {
        for ((status, body) in replies) {
            // Counting snackbar texts before sending lets each round wait for a new snackbar. For
            // example, after the first failure the count is 1, and the second round waits for 2,
            // so an old message cannot pass.
            val shown = views(window.decorView, R.id.snackbar_text).size
            answer("participants/complete-signup", status, body)
            send()
            waitUntil("the failure after $status $body") { views(window.decorView, R.id.snackbar_text).size > shown }
            assertEquals("Something went wrong", snackbar(this))
        }
    }

    /**
     * The shadowed biometric manager reports that it can authenticate. It must be set before
     * `welcome` opens the screen.
     */
    private fun fingerprintEnrolled() =
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)

    @Test
    fun withASupportPersonAndFingerprintSignInTheChosenPasswordSignsIn() {
        fingerprintEnrolled()
        val activity = welcome()
        val first = activity.page(FragmentWelcome::class.java)
        // The name comes prefilled from the invite and can be edited before completing.
        assertEquals("Carla Diaz", first.findViewById<EditText>(R.id.et_name).text.toString())
        first.type(R.id.et_name, "Carla M. Diaz")
        activity.firstPage("carla-pass", "carla-pass", fingerprint = true)
        activity.page(FragmentCompleteSignUp::class.java).click(R.id.btn_add_support_person)
        val supportPage = activity.page(FragmentAddSupportPerson::class.java)
        supportPage.type(R.id.et_name, "Rosa Diaz")
        supportPage.type(R.id.et_email, "rosa@example.com")
        supportPage.click(R.id.btn_add_support_person)
        waitForStart(SignInActivity::class.java)

        val carla = backend.store.participant("carla@example.com")!!
        assertEquals("carla-pass", carla.password)
        assertEquals("Carla M. Diaz", carla.name)
        // Completing the sign-up clears the invite code.
        assertNull(carla.inviteCode)
        assertEquals(listOf("Rosa Diaz" to "rosa@example.com"), carla.supportPersons.map { it.name to it.email })

        signIn("carla@example.com", "carla-pass", NavigationDrawerActivity::class.java)
        // The fingerprint choice made on the welcome page shows up in the session after the next
        // sign-in.
        assertEquals(true, session.bioMetric)
    }

    @Test
    fun aMismatchOrAShortPasswordIsRefusedAndCompletingWithoutASupportPersonSignsIn() {
        val activity = welcome()
        // "carla-pas" is one letter short of "carla-pass", so the pair does not match.
        val page = activity.firstPage("carla-pass", "carla-pas", fingerprint = false)
        waitUntil("the mismatch refused") { snackbar(activity) == "Passwords do not match" }
        page.type(R.id.et_password, "short")
        page.type(R.id.et_confirm_password, "short")
        page.click(R.id.btn_add_people)
        // The five-letter password is refused with the length message from resources.
        waitUntil("the short password refused") { snackbar(activity) == context.getString(R.string.password_length_error) }
        // These two differ only in the first letter's case, so the match is case-sensitive.
        activity.firstPage("Carla-pass", "carla-pass", fingerprint = false)
        waitUntil("the case mismatch refused") { snackbar(activity) == "Passwords do not match" }
        // After three refusals the first page is still the only fragment.
        assertEquals(1, activity.supportFragmentManager.fragments.size)

        activity.firstPage("carla-pass", "carla-pass", fingerprint = false)
        activity.page(FragmentCompleteSignUp::class.java).click(R.id.btn_complete_sign_up)
        waitForStart(SignInActivity::class.java)
        val carla = backend.store.participant("carla@example.com")!!
        assertEquals("carla-pass", carla.password)
        assertTrue(carla.supportPersons.isEmpty())

        signIn("carla@example.com", "carla-pass", NavigationDrawerActivity::class.java)
        assertEquals(false, session.bioMetric)
    }

    @Test
    fun doThisLaterCompletesWithoutASupportPerson() {
        val activity = welcome()
        activity.firstPage("carla-pass", "carla-pass", fingerprint = false)
        activity.page(FragmentCompleteSignUp::class.java).click(R.id.btn_add_support_person)
        activity.page(FragmentAddSupportPerson::class.java).click(R.id.tv_do_this_later)
        waitForStart(SignInActivity::class.java)
        val carla = backend.store.participant("carla@example.com")!!
        assertEquals("carla-pass", carla.password)
        assertTrue(carla.supportPersons.isEmpty())
        // Completing through "do this later" leaves no signup token for Carla.
        assertFalse(backend.store.tokensOf("carla@example.com", "signup").any())
    }

    @Test
    fun aFailureWithoutAMessageIsShownOnBothLastPages() {
        val activity = welcome()
        activity.firstPage("carla-pass", "carla-pass", fingerprint = false)
        val complete = activity.page(FragmentCompleteSignUp::class.java)
        // Both replies carry an empty JSON object, so neither has a message to show.
        activity.failsOn(listOf(500 to "{}", 404 to "{}")) { complete.click(R.id.btn_complete_sign_up) }
        complete.click(R.id.btn_add_support_person)
        val support = activity.page(FragmentAddSupportPerson::class.java)
        support.type(R.id.et_name, "Rosa Diaz")
        support.type(R.id.et_email, "rosa@example.com")
        // A body that is not JSON also gets the generic message.
        activity.failsOn(listOf(500 to "{}", 500 to "not json", 422 to "{}")) { support.click(R.id.btn_add_support_person) }
        // None of the failures started another activity.
        assertNull(nextStarted())
    }
}
