/*
 * Tests the partner profile edit screen, reached from the profile's edit button. The form is
 * filled from the fetched profile, and saving sends the changed details to the server and returns
 * to the profile, which then shows them. The first test keeps the profile's controller so that the
 * intent bringing it back reaches the same instance. The second serves a profile without a zip and
 * checks that it is shown and saved as empty.
 */
package com.evnorio.axiaparticipant.partner.profileEditActivity

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.partner.partnerNavigationDrawer.PartnerNavigationDrawerActivity
import com.evnorio.axiaparticipant.partner.profileActivity.PartnerProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PartnerProfileEditActivityTest : BackendTest() {

    /**
     * Reads a view's text as a plain string from any activity, so it serves both screens.
     */
    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun changedDetailsAreSavedAndShown() {
        signIn("ben@example.com", "partner123", PartnerNavigationDrawerActivity::class.java)
        // Kept as a controller so that newIntent can later hand the return intent to this same
        // instance.
        val profile = Robolectric.buildActivity(PartnerProfileActivity::class.java).setup()
        waitUntil("the profile") { profile.get().text(R.id.tv_name) == "Ben Lopez" }
        profile.get().findViewById<View>(R.id.edit_query).performClick()
        val edit = start(PartnerProfileEditActivity::class.java, nextStarted())
        waitUntil("the form") { edit.text(R.id.et_name) == "Ben Lopez" }
        // The city is held in the field named et_country.
        assertEquals("Austin", edit.text(R.id.et_country))
        assertEquals("01/12/2027", edit.text(R.id.tv_surgery_date))

        edit.findViewById<EditText>(R.id.et_name).setText("Ben Lopez Jr")
        edit.findViewById<EditText>(R.id.et_address).setText("9 Pine Lane")
        edit.findViewById<EditText>(R.id.et_country).setText("Seattle")
        // Picks the state by its label; first() throws if WA is not among the spinner's items.
        edit.findViewById<Spinner>(R.id.spinner_state_partner).apply { setSelection((0 until count).first { getItemAtPosition(it) == "WA" }) }
        edit.findViewById<EditText>(R.id.et_postal_code).setText("98101")
        edit.findViewById<View>(R.id.tv_save).performClick()
        // Saving starts the profile screen again, and that intent is delivered to the existing
        // instance.
        profile.newIntent(waitForStart(PartnerProfileActivity::class.java))
        waitUntil("the saved profile") {
            // Moves the main looper's clock on each time round, so work posted on the profile
            // screen gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            profile.get().text(R.id.tv_name) == "Ben Lopez Jr"
        }

        // The address is shown as street, city, a comma, then state and zip.
        assertEquals("9 Pine Lane Seattle, WA 98101", profile.get().text(R.id.tv_address))
        assertEquals("Preparing for Surgery", profile.get().text(R.id.tv_stage_partner))
        assertEquals("01/12/2027", profile.get().text(R.id.tv_surgery_date_partner))
        val ben = backend.store.participant("ben@example.com")!!
        assertEquals(listOf("9 Pine Lane", "Seattle", "WA", "98101"), ben.address.run { listOf(streetAddress, city, state, zip) })
        // The stage is unchanged, and the date is stored as midnight UTC of the day shown.
        assertEquals("s-preop", ben.stage)
        assertEquals("2027-01-12T00:00:00.000Z", ben.dateOfSurgery)
    }

    @Test
    fun aMissingZipIsShownAndSavedAsEmpty() {
        // A fixed profile reply whose address has no zip.
        answer("participants/me", 200, """{"message": "Profile fetched", "participant": {"name": "Ben Lopez", "email": "ben@example.com",
            "dateOfSurgery": "2027-01-12T00:00:00.000Z", "address": {"streetAddress": "12 Elm Street", "city": "Austin", "state": "TX"},
            "stage": {"_id": "s-preop", "name": "Preparing for Surgery"}, "preferences": {"pushNotifications": true, "emailNotifications": true}}}""")
        signIn("ben@example.com", "partner123", PartnerNavigationDrawerActivity::class.java)
        val profile = start(PartnerProfileActivity::class.java)
        waitUntil("the profile") { profile.text(R.id.tv_name) == "Ben Lopez" }
        // With no zip the line stops after the city, and the state is left out too.
        assertEquals("12 Elm Street Austin", profile.text(R.id.tv_address))
        profile.findViewById<View>(R.id.edit_query).performClick()
        val edit = start(PartnerProfileEditActivity::class.java, nextStarted())
        waitUntil("the form") { edit.text(R.id.et_name) == "Ben Lopez" }
        assertEquals("", edit.text(R.id.et_postal_code))

        // Removing the fixed reply lets later profile calls reach the store again.
        backend.fixed.remove("participants/me")
        edit.findViewById<View>(R.id.tv_save).performClick()
        waitForStart(PartnerProfileActivity::class.java)
        assertEquals("", backend.store.participant("ben@example.com")!!.address.zip)
    }
}
