package com.evnorio.axiaparticipant.partner.videoActivity

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.patient.erasResources.ErasActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoActivityTest : BackendTest() {

    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun showsTheVideosTextAndHandsItsIdToThePlayer() {
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        val list = start(ErasActivity::class.java).findViewById<View>(R.id.recycler_eras_list)
        val headline = "Prehab Exercises for Your Knee"
        waitUntil("the library") { views(list, R.id.name).any { (it as TextView).text == headline } }
        (views(list, R.id.name).single { (it as TextView).text == headline }.parent as View).performClick()
        val video = start(VideoActivity::class.java, waitForStart(VideoActivity::class.java))
        // the player view starts its page on the system's connectivity broadcast
        @Suppress("DEPRECATION")
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))

        waitUntil("the headline") { video.findViewById<TextView>(R.id.article_title).text == headline }
        val content = video.findViewById<RecyclerView>(R.id.id_recycler_video)
        waitUntil("the content") { content.childCount == 1 }
        assertEquals("Do each exercise ten times, twice a day.", (content.getChildAt(0) as TextView).text.toString().trim())
        assertEquals(View.GONE, video.findViewById<View>(R.id.tv_no_video).visibility)

        // the player's page says it is ready, as the YouTube iframe API would in a browser
        val player = webView(video.findViewById(R.id.youtube_player_view))!!
        val page = shadowOf(player).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        page.sendYouTubeIFrameAPIReady()
        page.sendReady()
        waitUntil("the video to be loaded") { shadowOf(player).lastLoadedUrl?.startsWith("javascript:loadVideo") == true }
        assertEquals("javascript:loadVideo('M7lc1UVf-VE', 0.0)", shadowOf(player).lastLoadedUrl)
    }
}
