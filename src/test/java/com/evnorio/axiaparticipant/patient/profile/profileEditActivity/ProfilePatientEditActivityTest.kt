/*
 * Tests the patient's profile edit screen as opened from a real ProfileActivity. It covers saving
 * changed details, stage and surgery date, and replacing the support person. It also covers
 * refusing a blank name or a second support person, and failures of the states request and of an
 * unauthorised save. The ProfileActivity controller is kept in a field. After a save, the intent
 * the edit screen sends back is delivered to that same instance with newIntent, and its refreshed
 * fields are read.
 */
package com.evnorio.axiaparticipant.patient.profile.profileEditActivity

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.patientProfile.Stage
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.patient.profile.ProfileActivity
import com.evnorio.axiaparticipant.signIn.SignInActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfilePatientEditActivityTest : BackendTest() {

    private lateinit var profile: ActivityController<ProfileActivity>
    /**
     * A getter, so each use reads the participant from the store again and sees what the screen
     * has saved.
     */
    private val anna get() = backend.store.participant("anna@example.com")!!

    /** Anna's profile, then its edit screen as "Edit your info" opens it (and fills it, if `filled`). */
    private fun edit(filled: Boolean = true): ProfilePatientEditActivity {
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        // Built through an ActivityController rather than start(), so newIntent can be called on
        // it later.
        profile = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        waitUntil("the profile") { profile.get().text(R.id.tv_name) == "Anna Lopez" }
        profile.get().findViewById<View>(R.id.tv_edit_your_info).performClick()
        // nextStarted() is the intent the profile launched on the tap. Starting it gives the edit
        // screen the same extras the app passes.
        val edit = start(ProfilePatientEditActivity::class.java, nextStarted())
        // With filled false the wait is skipped, for the test where the form never fills.
        if (filled) waitUntil("the form") { edit.text(R.id.et_name) == "Anna Lopez" }
        return edit
    }

    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Lets the frames pass that lay out changed lists. */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Elvis binds tighter than ==, so each item is compared to shown by its name when it is a
     * Stage and as itself otherwise. first() throws if nothing matches.
     */
    private fun Spinner.choose(shown: String) =
        setSelection((0 until count).first { (getItemAtPosition(it) as? Stage)?.name ?: getItemAtPosition(it) == shown })

    @Test
    fun changedDetailsAndStageAreSavedAndShownAndASupportPersonIsReplaced() {
        val edit = edit()
        assertEquals("78701", edit.text(R.id.et_postal_code))
        assertEquals("01/12/2027", edit.text(R.id.tv_surgery_date))

        val rows = edit.findViewById<RecyclerView>(R.id.recycler_support_people)
        // Deleting Ben goes to the server at once, before any save, as the store check shows.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_delete).performClick()
        waitUntil("Ben to be removed") { rows.adapter!!.itemCount == 0 }
        assertEquals(emptyList<Any>(), anna.supportPersons)
        edit.findViewById<View>(R.id.tv_add_support_person).performClick()
        // The new row exists only after a layout pass, so frames() runs inside the wait.
        waitUntil("a new row") { frames(); rows.findViewHolderForAdapterPosition(0) != null }
        rows.findViewHolderForAdapterPosition(0)!!.itemView.apply {
            findViewById<EditText>(R.id.et_name).setText("Carl Ruiz")
            findViewById<EditText>(R.id.et_email).setText("carl@example.com")
            findViewById<View>(R.id.btn_add).performClick()
        }
        // Adding Carl is also saved at once, confirmed by the snackbar and then the store.
        waitUntil("Carl to be added") { snackbar(edit) == "Support Person Added" }
        assertEquals(listOf("Carl Ruiz"), anna.supportPersons.map { it.name })

        edit.findViewById<EditText>(R.id.et_name).setText("Anna Lopez-Reyes")
        edit.findViewById<EditText>(R.id.et_address).setText("5 Bay Road")
        edit.findViewById<EditText>(R.id.et_city).setText("Oakland")
        edit.findViewById<Spinner>(R.id.spinner_state).choose("CA")
        edit.findViewById<EditText>(R.id.et_postal_code).setText("94607")
        edit.findViewById<Spinner>(R.id.spinner_stage).choose("In the Hospital")
        edit.findViewById<View>(R.id.tv_surgery_date).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog months count from zero, so (2027, 1, 3) is 3 February 2027. It
            // shows as 2/3/2027 in the form, 02/03/2027 on the profile, and is stored as
            // 2027-02-03T00:00:00.000Z.
            updateDate(2027, 1, 3)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Lets the dialog's callback update the date text.
        frames()
        assertEquals("2/3/2027", edit.text(R.id.tv_surgery_date))
        edit.findViewById<View>(R.id.tv_save).performClick()
        val back = waitForStart(ProfileActivity::class.java)
        // The edit screen returns by starting ProfileActivity. That intent is handed to the kept
        // instance, which then shows the saved values.
        profile.newIntent(back)
        waitUntil("the saved profile") { frames(); profile.get().text(R.id.tv_name) == "Anna Lopez-Reyes" }

        assertEquals("5 Bay Road Oakland, CA 94607", profile.get().text(R.id.tv_address))
        assertEquals("In the Hospital", profile.get().text(R.id.tv_stage))
        assertEquals("02/03/2027", profile.get().text(R.id.tv_surgery_date))
        val shown = profile.get().findViewById<RecyclerView>(R.id.recycler_support_people)
        assertEquals(1, shown.adapter!!.itemCount)
        assertEquals("Carl Ruiz", shown.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.tv_support_person_name).text.toString())
        // The stage chosen by its name "In the Hospital" is stored by its id.
        assertEquals("s-hospital", anna.stage)
        assertEquals("2027-02-03T00:00:00.000Z", anna.dateOfSurgery)
        assertEquals(listOf("5 Bay Road", "Oakland", "CA", "94607"), anna.address.run { listOf(streetAddress, city, state, zip) })
    }

    @Test
    fun aBlankNameIsNotSavedAndOnlyOneSupportPersonIsAllowed() {
        val edit = edit()
        // A name of spaces only counts as blank.
        edit.findViewById<EditText>(R.id.et_name).setText("  ")
        edit.findViewById<View>(R.id.tv_save).performClick()
        // The refusal appears as the field's hint, and the stored name is unchanged.
        assertEquals("Name is required.", edit.findViewById<EditText>(R.id.et_name).hint.toString())
        assertEquals("Anna Lopez", anna.name)

        // Anna already has Ben, so adding is refused and the list stays at one row.
        edit.findViewById<View>(R.id.tv_add_support_person).performClick()
        waitUntil("the refusal") { snackbar(edit) == "Support person already added" }
        assertEquals(1, edit.findViewById<RecyclerView>(R.id.recycler_support_people).adapter!!.itemCount)
    }

    /**
     * Counts the generic error snackbars in the window, so each failure raises the count by one.
     */
    private fun errors(edit: ProfilePatientEditActivity) =
        views(edit.window.decorView, R.id.snackbar_text).count { (it as TextView).text == "Something went wrong" }

    @Test
    fun withoutTheStatesSaveSendsNothingAndSaysSo() {
        // A failing states request leaves the form unfilled, hence edit(filled = false).
        answer("participants/states", 500, "{}")
        val edit = edit(filled = false)
        waitUntil("the error") { errors(edit) == 1 && edit.findViewById<View>(R.id.loading_indicator).visibility == View.GONE }
        edit.findViewById<EditText>(R.id.et_name).setText("Anna Lopez-Reyes")
        edit.findViewById<View>(R.id.tv_save).performClick()
        // Saving then adds a second error, and the stored name stays as before.
        waitUntil("the error") { errors(edit) == 2 }
        assertEquals("Anna Lopez", anna.name)
    }

    @Test
    fun anUnauthorisedSaveWithoutAMessageGoesToSignIn() {
        val edit = edit()
        // Sets a 401 with an empty JSON object for the save, so the reply carries no message.
        answer("participants/me", 401, "{}")
        edit.findViewById<View>(R.id.tv_save).performClick()
        // Sign-in opens with UnAuth set to true, and the generic error is shown.
        assertEquals(true, waitForStart(SignInActivity::class.java).getBooleanExtra("UnAuth", false))
        assertEquals("Something went wrong", snackbar(edit))
    }
}
