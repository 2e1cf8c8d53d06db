/*
 * Checks that the patient's side drawer and bottom bar reach each patient screen, both from the
 * dashboard and from the profile. The ListView.tap extension builds every drawer row from the
 * adapter and clicks the first one whose title matches; it throws if none does.
 */
package com.evnorio.axiaparticipant.patient.navigationDrawer

import android.widget.ListView
import android.widget.TextView
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.patient.erasResources.ErasActivity
import com.evnorio.axiaparticipant.patient.profile.ProfileActivity
import com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing.QuestionnairesListActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PatientDrawerNavigationTest : BackendTest() {

    /** Taps the drawer row with this title. */
    private fun ListView.tap(title: String) {
        (0 until adapter.count).map { adapter.getView(it, null, this) }
            .first { it.findViewById<TextView>(R.id.tv_title).text == title }.performClick()
    }

    @Test
    fun thePatientsDrawerReachesTasksResourcesQuestionnairesAndTheProfile() {
        val home = start(NavigationDrawerActivity::class.java, signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java))
        val homeDrawer = home.findViewById<ListView>(R.id.lst_menu_items)
        homeDrawer.tap("ERAS Resources")
        waitForStart(ErasActivity::class.java)
        homeDrawer.tap("Questionnaires")
        waitForStart(QuestionnairesListActivity::class.java)
        homeDrawer.tap("My Tasks")
        // My Tasks is the screen already shown, so tapping it starts nothing.
        assertNull(nextStarted())
        // The profile is reached through the bottom NavigationView's menu by item id, not through
        // a drawer row.
        home.findViewById<NavigationView>(R.id.nav_view_bottom).menu.performIdentifierAction(R.id.nav_my_profile, 0)
        waitForStart(ProfileActivity::class.java)

        // A fresh ProfileActivity is started for each title, and its drawer must open the matching
        // screen, including the dashboard.
        mapOf("My Tasks" to NavigationDrawerActivity::class.java, "ERAS Resources" to ErasActivity::class.java,
            "Questionnaires" to QuestionnairesListActivity::class.java).forEach { (title, screen) ->
            start(ProfileActivity::class.java).findViewById<ListView>(R.id.list_view_nav_drawer).tap(title)
            waitForStart(screen)
        }
    }
}
