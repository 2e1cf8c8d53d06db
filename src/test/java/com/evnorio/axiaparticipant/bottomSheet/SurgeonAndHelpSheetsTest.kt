/*
 * Tests the two bottom sheets reached from the home screen's bottom menu. The surgeon sheet is
 * filled from the seeded provider and its served picture. The help sheet lists care-team phone
 * contacts plus an emergency row, and each tap starts a dial intent. home signs in and waits out
 * the first load, choose fires a menu item, openedSheet waits for the newest showing dialog, and
 * dialed reads the next started intent. Further cases cover a partner's view, an expired session,
 * and error replies without a message.
 */
package com.evnorio.axiaparticipant.bottomSheet

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.partner.partnerNavigationDrawer.PartnerNavigationDrawerActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.signIn.SignInActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.backend.Participant
import standin.backend.SupportPerson
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SurgeonAndHelpSheetsTest : BackendTest() {

    private fun <T : Activity> home(screen: Class<T>, email: String = "anna@example.com", password: String = "patient123"): T {
        val home = start(screen, signIn(email, password, screen))
        // Waiting until the home screen's own load has finished keeps it from mixing with the
        // later checks of that indicator.
        waitUntil("the tasks") { home.findViewById<View>(R.id.loading_indicator).visibility != View.VISIBLE }
        return home
    }

    private fun choose(home: Activity, item: Int) {
        // Fires the bottom menu item's action directly, as a selection would.
        home.findViewById<NavigationView>(R.id.nav_view_bottom).menu.performIdentifierAction(item, 0)
    }

    private fun openedSheet(): Dialog {
        // The sheet appears only after a network round trip, so this polls until the latest dialog
        // is showing.
        waitUntil("a sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    private fun dialed(): String {
        val intent = nextStarted()!!
        assertEquals(Intent.ACTION_DIAL, intent.action)
        // The dial intent's number is its URI's scheme-specific part, decoded so that it compares
        // with the plain number.
        return Uri.decode(intent.data!!.schemeSpecificPart)
    }

    @Test
    fun meetYourSurgeonShowsTheProviderAndCloses() {
        val home = home(NavigationDrawerActivity::class.java)
        choose(home, R.id.nav_meet_your_surgeon)
        val sheet = openedSheet()
        val provider = backend.store.seed.provider
        assertEquals(provider.name, sheet.findViewById<TextView>(R.id.id_surgeon_name).text.toString())
        assertEquals(provider.title, sheet.findViewById<TextView>(R.id.id_surgeon_desg).text.toString())
        assertEquals(provider.bio, sheet.findViewById<TextView>(R.id.id_surgeon_description).text.toString())
        // the served picture replaces the placeholder (Picasso hands it over after a delay)
        val served = BitmapFactory.decodeFile("stubs/server/images/${provider.picture}")
        val picture = sheet.findViewById<ImageView>(R.id.id_surgeon_image)
        // Each poll advances the test clock by 100 ms so Picasso's delayed hand-over can happen.
        // The check passes only once the served bitmap replaces the placeholder.
        waitUntil("the picture") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            (picture.drawable as BitmapDrawable).bitmap.sameAs(served)
        }

        sheet.findViewById<TextView>(R.id.id_surgeon_close).performClick()
        // The close button dismisses the sheet at once, with no looper run needed.
        assertFalse(sheet.isShowing)
    }

    /** A second family in Anna and Ben's care team: patient Zoe and her invited partner Max. */
    private fun secondFamilyInTheGroup() = synchronized(backend.store) {
        // Locked on the store because the backend serves requests on other threads. The new
        // patient shares the group and lists her partner as a support person. The partner is a
        // secondary participant with an invite code.
        backend.store.participants += Participant("p-zoe", "zoe@example.com", "Zoe Kim", password = "patient456", group = "g-lopez",
            phone = "+1 555 010 1003", supportPersons = mutableListOf(SupportPerson("sp-max", "Max Kim", "max@example.com")))
        backend.store.participants += Participant("p-max", "max@example.com", "Max Kim", "secondary", inviteCode = "MAX123",
            group = "g-lopez", phone = "+1 555 010 1004")
    }

    @Test
    fun helpListsEmergencyAndEachContactAndATapDialsIt() {
        // The other family must not appear. Expected, in order, are the patient's own partner and
        // then two care-team contacts.
        secondFamilyInTheGroup()
        val home = home(NavigationDrawerActivity::class.java)
        choose(home, R.id.nav_help)
        val sheet = openedSheet()
        val rows = sheet.findViewById<RecyclerView>(R.id.bottom_sheet_recycler)
        val contacts = listOf("Ben Lopez" to "+1 555 010 1002", "Maria Chen (Care Coordinator)" to "+1 555 010 0100",
            "Orthopedic Nurse Line" to "+1 555 010 0199")
        // An item count of exactly three also proves that nothing from the other family was added.
        assertEquals(contacts.size, rows.adapter!!.itemCount)
        contacts.forEachIndexed { i, (name, phone) ->
            val row = rows.findViewHolderForAdapterPosition(i)!!.itemView
            assertEquals("Call Contact: $name", row.findViewById<TextView>(R.id.id_help_name).text.toString())
            // Each row's tap must start a dial intent for that row's number.
            row.performClick()
            assertEquals(phone, dialed())
        }
        // The first view with this id in the sheet's tree must mention the emergency number, and
        // tapping the emergency layout dials it.
        assertTrue(sheet.findViewById<TextView>(R.id.id_help_name).text.contains("911"))
        sheet.findViewById<View>(R.id.id_emergency_layout).performClick()
        assertEquals("911", dialed())
    }

    @Test
    fun aPartnersHelpListsThePatientHeSupports() {
        secondFamilyInTheGroup()
        // Signs in as the partner, whose home is the partner screen.
        val home = home(PartnerNavigationDrawerActivity::class.java, "ben@example.com", "partner123")
        choose(home, R.id.nav_help)
        val rows = openedSheet().findViewById<RecyclerView>(R.id.bottom_sheet_recycler)
        val names = (0 until rows.adapter!!.itemCount).map {
            rows.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.id_help_name).text.toString()
        }
        // For a partner, the first row is the patient he supports, followed by the same two
        // care-team contacts.
        assertEquals(listOf("Anna Lopez", "Maria Chen (Care Coordinator)", "Orthopedic Nurse Line").map { "Call Contact: $it" }, names)
    }

    @Test
    fun anExpiredSessionSendsTheSurgeonRequestToSignIn() {
        val home = home(NavigationDrawerActivity::class.java)
        // Clears the backend's tokens after sign-in, so the surgeon request carries an unknown
        // token.
        backend.store.tokens.clear()
        choose(home, R.id.nav_meet_your_surgeon)
        val signIn = waitForStart(SignInActivity::class.java)
        // On that refusal, sign-in opens with UnAuth set, the home screen shows the expiry
        // snackbar, and the stored session is cleared.
        assertTrue(signIn.getBooleanExtra("UnAuth", false))
        assertEquals("Your session has expired. Please sign in again", snackbar(home))
        assertFalse(session.isUserLoggedIn())
    }

    @Test
    fun anErrorWithoutAMessageSaysSomethingWentWrong() {
        val home = home(NavigationDrawerActivity::class.java)
        // A 500 with an empty object body gives no message, so the generic text is expected and
        // the indicator must be hidden.
        answer("participants/my/provider", 500)
        choose(home, R.id.nav_meet_your_surgeon)
        waitUntil("the surgeon's error") { snackbar(home) == "Something went wrong" }
        assertEquals(View.GONE, home.findViewById<View>(R.id.loading_indicator).visibility)

        // Counting snackbar texts first makes the next wait require a new snackbar. The earlier
        // one has the same text and stays on screen.
        val shown = views(home.window.decorView, R.id.snackbar_text).size
        // A 404 with the default empty-object body on the help contacts request.
        answer("participants/my/partners/contact", 404)
        choose(home, R.id.nav_help)
        waitUntil("the help error") { views(home.window.decorView, R.id.snackbar_text).size > shown && snackbar(home) == "Something went wrong" }
    }
}
