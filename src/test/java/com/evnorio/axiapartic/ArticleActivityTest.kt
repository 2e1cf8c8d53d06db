/*
 * Drives the article screen end to end against the backend. A signed-in patient taps an article in
 * the resource library, and the intent that tap produces is reused to start the article screen
 * under different server replies. The tests check the headline, the media image by its centre
 * colour, and the content rows in order. They also check whether the loader and the no-article
 * text are shown after success, an expired session, error statuses, and a reply without content.
 */
package com.evnorio.axiapartic

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.patient.erasResources.ErasActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ArticleActivityTest : BackendTest() {

    /** The colour in the middle of the shown image (the stand-in's images are plain colours), or
     *  null. Robolectric's bitmaps keep no pixels through a matrix, so an image that Picasso cropped
     *  to its view is read from the bitmap it was cropped from. */
    private fun colour(image: ImageView): Int? {
        // With no bitmap drawable yet, this gives null, so a wait comparing it to a colour keeps
        // polling rather than failing.
        var bitmap = (image.drawable as? BitmapDrawable)?.bitmap ?: return null
        // When the shown bitmap was derived from another, the source bitmap is sampled instead.
        shadowOf(bitmap).createdFromBitmap?.let { bitmap = it }
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    /** Signs anna in, taps an article of her stage in the library and returns what that starts. */
    private fun openFromLibrary(headline: String): Intent {
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        val list = start(ErasActivity::class.java).findViewById<View>(R.id.recycler_eras_list)
        // Waits until the headline is listed, then clicks the row holding it. single() fails if
        // two rows carry that headline.
        waitUntil("the library") { views(list, R.id.name).any { (it as TextView).text == headline } }
        (views(list, R.id.name).single { (it as TextView).text == headline }.parent as View).performClick()
        // Only the intent is returned; each test starts the article screen from it itself, so it
        // can change the backend first.
        return waitForStart(ArticleActivity::class.java)
    }

    @Test
    fun showsTheHeadlineTheMediaAndEachContentItem() {
        // Reuses the tapped intent to open the article and waits for the headline, then for the
        // served media image to be shown.
        val article = start(ArticleActivity::class.java, openFromLibrary("Eating Well Before Surgery"))
        waitUntil("the headline") { article.findViewById<TextView>(R.id.article_title).text == "Eating Well Before Surgery" }
        waitForImage("the media") { colour(article.findViewById(R.id.img_body_part)) == 0xFF4CAF50.toInt() }

        val content = article.findViewById<RecyclerView>(R.id.id_recycler_article)
        // Three rows are expected in this order: a text, an image, and a text.
        waitUntil("the content") { content.childCount == 3 }
        assertEquals("Good nutrition helps your body heal faster. Aim for protein at every meal.",
            (content.getChildAt(0) as TextView).text.toString().trim())
        waitUntil("the content image") { colour(content.getChildAt(1) as ImageView) == 0xFF8BC34A.toInt() }
        assertEquals("Stop eating solid food at midnight before surgery unless your team says otherwise.",
            (content.getChildAt(2) as TextView).text.toString().trim())
        assertEquals(View.GONE, article.findViewById<View>(R.id.tv_no_article).visibility)
        assertEquals(View.GONE, article.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun anExpiredSessionShowsTheServersMessage() {
        val opened = openFromLibrary("Eating Well Before Surgery")
        // Clearing the backend's tokens makes the stored session token unknown, so the article
        // request is refused. The headline stays empty and the no-article text is visible.
        backend.store.tokens.clear()
        val article = start(ArticleActivity::class.java, opened)
        waitUntil("the message") { snackbar(article) == "Your session has expired. Please sign in again" }
        assertEquals("", article.findViewById<TextView>(R.id.article_title).text.toString())
        assertEquals(View.VISIBLE, article.findViewById<View>(R.id.tv_no_article).visibility)
    }

    @Test
    fun aFailedReplyHidesTheLoaderAndAnAbsentContentListShowsNoArticle() {
        val opened = openFromLibrary("Eating Well Before Surgery")
        val loader = { a: ArticleActivity -> a.findViewById<View>(R.id.progress_bar).visibility }
        // Each case pairs a reply with its expected snackbar. A 400 carrying a message shows that
        // message. A 500 with an empty object, and a 200 whose body is an array, both fall back to
        // the generic text. The loader must be gone in every case.
        for ((status, body, message) in listOf(Triple(400, """{"message":"Resource not found"}""", "Resource not found"),
            Triple(500, "{}", "Something went wrong"), Triple(200, "[]", "Something went wrong"))) {
            // A fixed answer persists for later starts, so each loop pass overrides the previous
            // one.
            answer("resources/r-eat-well", status, body)
            val article = start(ArticleActivity::class.java, opened)
            waitUntil("the message for $status $body") { snackbar(article) == message && loader(article) == View.GONE }
        }

        // A resource with no content list still shows its headline, but the no-article text is
        // shown too.
        answer("resources/r-eat-well", 200, """{"resource":{"_id":"r-eat-well","type":"article","headline":"Eating Well Before Surgery"}}""")
        val article = start(ArticleActivity::class.java, opened)
        waitUntil("the headline") { article.findViewById<TextView>(R.id.article_title).text == "Eating Well Before Surgery" }
        assertEquals(View.VISIBLE, article.findViewById<View>(R.id.tv_no_article).visibility)
        assertEquals(View.GONE, loader(article))
    }
}
