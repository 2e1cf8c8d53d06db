/*
 * Tests the resource search screen, opened from a library toolbar, with signed-in patient and
 * partner accounts against the test backend. Typed text is matched by the server and listed as
 * title-and-duration rows. A tapped row opens a video or article screen carrying the resource id.
 * The no-match panel leads back to the screen that fits the account's role. The tests also cover a
 * token the server has dropped, a result with no type and a failing reply without a message.
 */
package com.evnorio.axiaparticipant.search

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evnorio.axiapartic.ArticleActivity
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.partner.partnerNavigationDrawer.PartnerNavigationDrawerActivity
import com.evnorio.axiaparticipant.partner.videoActivity.VideoActivity
import com.evnorio.axiaparticipant.patient.erasResources.ErasActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.signIn.SignInActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest : BackendTest() {

    /** The result rows shown, as "headline | duration". */
    private fun results(search: SearchActivity) = views(search.findViewById(R.id.recycler_search), R.id.layout_recycler_search).map {
        "${it.findViewById<TextView>(R.id.tv_resource_title).text} | ${it.findViewById<TextView>(R.id.tv_resource_duration).text}"
    }

    private fun type(search: SearchActivity, text: String) {
        // No button is pressed; the tests rely on the text change alone to run a search.
        search.findViewById<TextView>(R.id.et_search).text = text
    }

    /** Opens search from the library's toolbar. */
    private fun openSearch(library: Class<out android.app.Activity>): SearchActivity {
        // Clicking the toolbar icon only fires an intent, and the search screen is then started
        // from that intent.
        start(library).findViewById<View>(R.id.img_search).performClick()
        return start(SearchActivity::class.java, waitForStart(SearchActivity::class.java))
    }

    @Test
    fun typedTextListsMatchesThatOpenAndNoMatchOffersTheLibrary() {
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        val search = openSearch(ErasActivity::class.java)

        type(search, "knee")
        // The duration shows three spaces before "min Read", exactly as the screen formats it.
        waitUntil("the match") { results(search) == listOf("Prehab Exercises for Your Knee | 6   min Read") }
        views(search.findViewById(R.id.recycler_search), R.id.layout_recycler_search).single().performClick()
        // The screen opened depends on the resource: this one opens the video screen and the next
        // one the article screen, each with the id under resObjIdSearch.
        assertEquals("r-prehab", waitForStart(VideoActivity::class.java).getStringExtra("resObjIdSearch"))

        type(search, "eating")
        waitUntil("the match") { results(search) == listOf("Eating Well Before Surgery | 4   min Read") }
        views(search.findViewById(R.id.recycler_search), R.id.layout_recycler_search).single().performClick()
        assertEquals("r-eat-well", waitForStart(ArticleActivity::class.java).getStringExtra("resObjIdSearch"))

        type(search, "xyz")
        // With no match the list empties, and the couldn't-find panel must become visible.
        waitUntil("the empty list") { results(search).isEmpty() }
        val couldntFind = search.findViewById<View>(R.id.layout_couldnt_find)
        assertEquals(View.VISIBLE, couldntFind.visibility)
        couldntFind.performClick()
        // For a patient the panel opens the library and finishes the search screen.
        waitForStart(ErasActivity::class.java)
        assertTrue(search.isFinishing)
    }

    @Test
    fun aPartnerIsOfferedHisHomeAndAnExpiredSessionGoesToSignIn() {
        signIn("ben@example.com", "partner123", PartnerNavigationDrawerActivity::class.java)
        val search = openSearch(PartnerNavigationDrawerActivity::class.java)
        type(search, "xyz")
        search.findViewById<View>(R.id.layout_couldnt_find).performClick()
        // For a partner the same panel leads back to the partner home instead.
        waitForStart(PartnerNavigationDrawerActivity::class.java)

        val again = openSearch(PartnerNavigationDrawerActivity::class.java)
        // Clearing the server's tokens makes the session's token unknown, so the next search is
        // refused as expired.
        backend.store.tokens.clear()
        type(again, "knee")
        waitUntil("the message") { snackbar(again) == "Your session has expired. Please sign in again" }
        // Sign-in is told of the expiry through UnAuth, and the stored access token is emptied.
        assertTrue(waitForStart(SignInActivity::class.java).getBooleanExtra("UnAuth", false))
        assertEquals("", session.userAccessToken)
    }

    @Test
    fun aResultWithoutATypeIsListedAndAnErrorWithoutAMessageIsShown() {
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        val search = openSearch(ErasActivity::class.java)
        // This result has no type field, yet it must still be listed.
        answer("participants/resources/search", 200, """{"resources":[{"_id":"r-x","headline":"Untyped","viewTime":3}]}""")
        type(search, "untyped")
        waitUntil("the match") { results(search) == listOf("Untyped | 3   min Read") }

        // A 404 with no body must show the generic message, which here has a lowercase "wrong".
        answer("participants/resources/search", 404)
        type(search, "knee")
        waitUntil("the message") { snackbar(search) == "Something went wrong" }
    }
}
