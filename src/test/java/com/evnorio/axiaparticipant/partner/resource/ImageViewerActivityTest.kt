/*
 * Tests the full-screen image viewer reached from an article. Tapping the article's image opens
 * the viewer with the image URL as an extra, and the viewer shows that image and hides its
 * progress bar. A second test queues image downloads in a list instead of running them, so the
 * shared helper decides when each one completes.
 */
package com.evnorio.axiaparticipant.partner.resource

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnorio.axiapartic.ArticleActivity
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.patient.erasResources.ErasActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import de.markusfisch.android.scalingimageview.widget.ScalingImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPausedAsyncTask
import standin.backend.ContentItem

@RunWith(RobolectricTestRunner::class)
class ImageViewerActivityTest : BackendTest() {

    /** The colour in the middle of the shown image (the stand-in's images are plain colours), or null. */
    private fun colour(image: ImageView): Int? =
        (image.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }

    @Test
    fun showsTheTappedArticleImage() {
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        val list = start(ErasActivity::class.java).findViewById<View>(R.id.recycler_eras_list)
        // Waits until the library row exists; the click goes to the row that holds the name, not
        // to the name view itself.
        waitUntil("the library") { views(list, R.id.name).any { (it as TextView).text == "Eating Well Before Surgery" } }
        (views(list, R.id.name).single { (it as TextView).text == "Eating Well Before Surgery" }.parent as View).performClick()
        // The intent that was started is used to launch the article screen itself.
        val article = start(ArticleActivity::class.java, waitForStart(ArticleActivity::class.java))
        val content = article.findViewById<RecyclerView>(R.id.id_recycler_article)
        waitUntil("the article's image") { views(content, R.id.image).isNotEmpty() }
        // The article has exactly one image, and single() fails otherwise.
        views(content, R.id.image).single().performClick()

        val opened = waitForStart(ImageViewerActivity::class.java)
        assertEquals("http://localhost:8089/images/content-plate.png", opened.getStringExtra("imgurl"))
        val viewer = start(ImageViewerActivity::class.java, opened)
        val photo = viewer.findViewById<ScalingImageView>(R.id.iv_photo)
        // The middle pixel has to match the colour of the served image, which shows that the
        // download finished and was drawn.
        waitUntil("the image") { colour(photo) == 0xFF8BC34A.toInt() }
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun anImageDownloadedLateDoesNotReplaceTheImageOfTheRowsNewItem() {
        // Two image items give the article two image rows.
        backend.store.resource("r-eat-well")!!.resourceContent = listOf(ContentItem("image", "content-plate.png"), ContentItem("image", "content-breathing.png"))
        val downloads = ArrayList<Runnable>()
        // Async tasks are queued here instead of run, so a download completes only when the helper
        // runs it.
        ShadowPausedAsyncTask.overrideExecutor { downloads += it }
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        val article = start(ArticleActivity::class.java, Intent(context, ArticleActivity::class.java).putExtra("resObjId", "r-eat-well"))
        val content = article.findViewById<RecyclerView>(R.id.id_recycler_article)
        aLateDownloadKeepsTheReusedRowsImage(content, downloads)
    }
}
