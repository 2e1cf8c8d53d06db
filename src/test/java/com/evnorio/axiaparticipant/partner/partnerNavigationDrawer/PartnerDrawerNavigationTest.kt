/*
 * Checks that the partner drawer's top menu carries a signed-in partner from the home screen to
 * the profile and back, and that each move finishes the screen it leaves instead of stacking it.
 * Each screen has its own top navigation view, so the trip back goes through the profile's menu,
 * not the home screen's.
 */
package com.evnorio.axiaparticipant.partner.partnerNavigationDrawer

import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.partner.profileActivity.PartnerProfileActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartnerDrawerNavigationTest : BackendTest() {

    @Test
    fun thePartnersDrawerReachesTheProfileAndHome() {
        val home = start(PartnerNavigationDrawerActivity::class.java,
            signIn("ben@example.com", "partner123", PartnerNavigationDrawerActivity::class.java))
        home.findViewById<NavigationView>(R.id.nav_view_top).menu.performIdentifierAction(R.id.nav_my_profile, 0)
        val profile = start(PartnerProfileActivity::class.java, waitForStart(PartnerProfileActivity::class.java))
        assertTrue(home.isFinishing)
        profile.findViewById<NavigationView>(R.id.nav_view_top).menu.performIdentifierAction(R.id.nav_eras_resources, 0)
        waitForStart(PartnerNavigationDrawerActivity::class.java)
        assertTrue(profile.isFinishing)
    }
}
