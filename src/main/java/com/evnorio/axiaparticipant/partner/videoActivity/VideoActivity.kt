/*
 * Shows one resource: it fetches the resource by id through TasksViewModel, puts its headline in
 * the title, lists its content items with MultiResourceVideoAdapter and plays the video named by
 * its media URL in an embedded YouTube player. Two asynchronous events race: the player becoming
 * ready and the fetched resource reaching setDataToView. Whichever comes second loads the video,
 * because setDataToView writes parts and fullScreenMedia while onReady reads them and keeps the
 * player. Pull-to-refresh fetches again or reloads the player. Entering or leaving full screen
 * hands the media URL to an outside viewer, with AxiaApplication's in-video flag set while away
 * and cleared in onResume.
 */
package com.evnorio.axiaparticipant.partner.videoActivity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseActivity.BaseActivity
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.baseResource.ResourceBase
import com.evnorio.axiaparticipant.data.pojo.resource.Resource
import com.evnorio.axiaparticipant.data.pojo.resource.ResourceContent
import com.evnorio.axiaparticipant.data.pojo.responseOk.ResponseOk
import com.evnorio.axiaparticipant.partner.resource.ImageClickListener
import com.evnorio.axiaparticipant.partner.resource.ImageViewerActivity
import com.evnorio.axiaparticipant.partner.resource.MultiResourceVideoAdapter
import com.evnorio.axiaparticipant.patient.navigationDrawer.TasksViewModel
import com.evnorio.axiaparticipant.utils.AppConst
import com.evnorio.axiaparticipant.utils.NetworkReachability
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import java.lang.ref.WeakReference

/**
 * The activity is its own listener for player, full-screen, refresh and image-click events, so
 * each callback below reads and writes the same fields.
 */
class VideoActivity : BaseActivity(), YouTubePlayerListener,
    YouTubePlayerFullScreenListener, SwipeRefreshLayout.OnRefreshListener,
    ImageClickListener {
    private var tasksViewModel: TasksViewModel? = null
    private var taskResourceTargetId: String? = null
    private var taskResourceId: String? = null
    /**
     * Read only by fetchResourcesId, and only when taskResourceId is null; onRefresh never falls
     * back to it.
     */
    private var taskResourceIdSearch: String? = null
    /**
     * The adapter is handed this same list instance, so results are cleared and refilled in place
     * and then announced with notifyDataSetChanged, never replaced.
     */
    private val resourceContentList = ArrayList<ResourceContent>()
    private var multiResourceVideoAdapter: MultiResourceVideoAdapter? = null
    /**
     * Null until a resource arrives, which is how onReady knows there is nothing to load yet.
     */
    private var parts: List<String>? = null
    private var fullScreenMedia: String? = null
    /**
     * Set in onReady so later data or a refresh can load a video without initialising the player
     * view again.
     */
    private var youTubePlayerVideo: YouTubePlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        // Blank until setDataToView puts the fetched headline in.
        findViewById<TextView>(R.id.article_title).text = ""

        // Must run before fetchResourcesId: fetchResources calls tasksViewModel through a safe
        // call, so a fetch made earlier would be skipped without notice.
        initViewModel()
        taskResourceId = intent.getStringExtra("resObjId")
        taskResourceTargetId = intent.getStringExtra("restargetId")
        taskResourceIdSearch = intent.getStringExtra("resObjIdSearch")


        initSwipeRefresh()
        fetchResourcesId()
        initRecyclerViewAdapter()

        // Offline, the player is never initialised here; onRefresh initialises it later only when
        // taskResourceId is null and no player has been kept.
        if (NetworkReachability.isNetworkAvailable(this)) {
            findViewById<YouTubePlayerView>(R.id.youtube_player_view).initialize(this)
            findViewById<YouTubePlayerView>(R.id.youtube_player_view).addFullScreenListener(this)
        } else {
            NetworkReachability.showInternetSnackbar(findViewById(R.id.coordinator_layout),this)
        }

        // Added whether or not the player was initialised, so the view follows the activity
        // lifecycle in both cases.
        lifecycle.addObserver(findViewById<YouTubePlayerView>(R.id.youtube_player_view))

    }

    private fun initRecyclerViewAdapter() {
        findViewById<RecyclerView>(R.id.id_recycler_video).layoutManager = (LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        ))
        multiResourceVideoAdapter = MultiResourceVideoAdapter(
            WeakReference(this),
            this.resourceContentList, this
        )

        findViewById<RecyclerView>(R.id.id_recycler_video).adapter = multiResourceVideoAdapter
    }

    override fun onResume() {
        super.onResume()
        // Clears the flag that the full-screen callbacks set before leaving for the outside
        // viewer.
        AxiaApplication.setInVideo(false)
    }

    private fun fetchResourcesId() {
        // resObjId wins over resObjIdSearch; with both extras missing nothing is requested and the
        // screen stays empty.
        taskResourceId?.let {
            println("Search  taskResourceId " + taskResourceId + " ")
            fetchResources(it)
        } ?: kotlin.run {
            taskResourceIdSearch?.let {
                println("Search  taskResourceId " + taskResourceIdSearch + " ")
                fetchResources(it)
            }
        }
    }

    private fun fetchResources(taskResourceId: String) {
        if (NetworkReachability.isNetworkAvailable(this)) {
            tasksViewModel?.resourceBaseResources(taskResourceId)
        } else {
            NetworkReachability.showInternetSnackbar(findViewById(R.id.coordinator_layout),this)
        }
    }

    private fun initViewModel() {
        // The ViewModel comes from ViewModelProvider scoped to this activity, so it outlives
        // configuration changes while the observers below are tied to this activity's lifecycle.
        tasksViewModel = ViewModelProvider(this).get(TasksViewModel::class.java)
        // Any non-null ResponseOk has its message shown in the error snackbar; a null value shows
        // the generic text.
        tasksViewModel?.responseOk?.observe(this, object : Observer<ResponseOk?> {
            override fun onChanged(responseOk: ResponseOk?) {
                if (responseOk != null) {
                    AxiaApplication.showErrorSnackbar(
                        findViewById(R.id.coordinator_layout),
                        responseOk.message!!
                    )
                } else
                    AxiaApplication.showErrorSnackbar(
                        findViewById(R.id.coordinator_layout),
                        "Something went wrong"
                    )
            }
        })

        // Every successful fetch ends here, and setDataToView is the only way data reaches the
        // views.
        tasksViewModel?.resourceBaseSuccessResponse?.observe(this, object : Observer<ResourceBase?> {
            override fun onChanged(t: ResourceBase?) {
                // Null marks a failed request.
                if (t?.resource != null)
                    setDataToView(t.resource!!)
                else
                    AxiaApplication.showErrorSnackbar(
                        findViewById(R.id.coordinator_layout),
                        "Something went wrong"
                    )
            }
        })

        // A message on the error always wins over the status code.
        tasksViewModel?.taskErrorResponse?.observe(this, object : Observer<ErrorResponse?> {
            override fun onChanged(t: ErrorResponse?) {
                if (t?.errorMessage != null) {
                    AxiaApplication.showErrorSnackbar(
                        findViewById(R.id.coordinator_layout),
                        t.errorMessage!!
                    )
                } else {
                    // Reached only when the error has no message. A 401 or 403 that carries a
                    // message just shows the snackbar and does not go to sign-in; any other error
                    // without one shows the generic text.
                    if (t?.statusCode == AppConst.FORBIDDEN || t?.statusCode == AppConst.UNAUTHORIZED) {
                        navigateToSignInActivityUnAuth()
                    } else {
                        AxiaApplication.showErrorSnackbar(findViewById(R.id.coordinator_layout), "Something went wrong")
                    }
                }
            }
        })


    }

    /**
     * Runs on every fetch result, including refreshes, so each step replaces what the previous
     * result put on screen.
     */
    private fun setDataToView(resource: Resource) {

        // the video id is the part of the media URL after "="
        parts = resource.media?.split("=")
        fullScreenMedia = resource.media


        findViewById<TextView>(R.id.article_title).text = resource.headline
        resourceContentList.clear()
        // Elvis binds tighter than the comparison, so a null content list counts as 0: for 3 items
        // the placeholder is hidden, for null or 0 it keeps whatever visibility it had.
        if (resource.resourceContent?.size ?: 0 > 0) {
            findViewById<TextView>(R.id.tv_no_video).visibility = View.GONE
        }
        // The loop bound is 0 when the content list is null, so the !! inside is reached only for
        // a non-null list.
        for (i in 0 until (resource.resourceContent?.size ?: 0))
            resourceContentList.add(resource.resourceContent!!.get(i))
        multiResourceVideoAdapter?.notifyDataSetChanged()
        // A player that became ready before the data came gets its video now.
        youTubePlayerVideo?.let { onReady(it) }
    }

    private fun markTaskReadApiCall(resourceTargetId: String?) {
        if (NetworkReachability.isNetworkAvailable(this)) {
            resourceTargetId?.let {
                tasksViewModel?.markTaskDoneApi(resourceTargetId)
            }
        } else {
            NetworkReachability.showInternetSnackbar(findViewById(R.id.coordinator_layout),this)
        }
    }

    override fun onApiChange(youTubePlayer: YouTubePlayer) {
    }

    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
    }

    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
    }

    override fun onPlaybackQualityChange(
        youTubePlayer: YouTubePlayer,
        playbackQuality: PlayerConstants.PlaybackQuality
    ) {
    }

    override fun onPlaybackRateChange(
        youTubePlayer: YouTubePlayer,
        playbackRate: PlayerConstants.PlaybackRate
    ) {
    }

    /**
     * Called by the player library once, and by this class again from setDataToView and onRefresh.
     */
    override fun onReady(youTubePlayer: YouTubePlayer) {
        this.youTubePlayerVideo = youTubePlayer
        // Loads the piece of the media URL after its first "=". For media "x=abc" the split gives
        // ["x", "abc"], so "abc" is loaded; a URL without "=" (e.g. "https://youtu.be/abc") gives
        // its last path segment. Nothing is loaded before the data has come: setDataToView calls
        // this again. The player is kept so that onRefresh can call this again without
        // reinitialising the view.
        (parts?.getOrNull(1) ?: fullScreenMedia?.substringAfterLast('/'))?.let { youTubePlayer.loadVideo(it, 0f) }
    }

    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
    }

    override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
    }

    override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {
    }

    override fun onVideoLoadedFraction(youTubePlayer: YouTubePlayer, loadedFraction: Float) {
    }

    /**
     * Full screen is not shown inside the player: the media URL is opened with ACTION_VIEW and a
     * force_fullscreen extra for whichever app handles it.
     */
    override fun onYouTubePlayerEnterFullScreen() {
        AxiaApplication.setInVideo(true)
        val browserIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(fullScreenMedia)
        )

        browserIntent.putExtra(
            "force_fullscreen",
            true
        )
        startActivity(browserIntent)
    }

    override fun onYouTubePlayerExitFullScreen() {
        // Leaving full screen takes the same path as entering, so either callback opens the
        // outside viewer and sets the flag.
        AxiaApplication.setInVideo(true)
        val browserIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(fullScreenMedia)
        )

        browserIntent.putExtra(
            "force_fullscreen",
            true
        )
        startActivity(browserIntent)
    }

    private fun initSwipeRefresh() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_profile).setOnRefreshListener(this)
    }

    /**
     * With an id the resource is fetched again and setDataToView reloads the video. Without one, a
     * kept player reloads from the stored media, and otherwise the player view is initialised,
     * which covers a first start made offline.
     */
    override fun onRefresh() {
        if (NetworkReachability.isNetworkAvailable(this)) {
            taskResourceId?.let {
                fetchResources(it)
            } ?: kotlin.run {
                youTubePlayerVideo?.let {
                    onReady(it)
                } ?: kotlin.run {
                    findViewById<YouTubePlayerView>(R.id.youtube_player_view).initialize(this)
                }
            }
        } else {
            NetworkReachability.showInternetSnackbar(findViewById(R.id.coordinator_layout),this)
        }

        // The spinner is stopped at once and not when the fetch finishes, since results come later
        // through the observers.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_profile).isRefreshing = false
    }

    /**
     * Image taps from the adapter open ImageViewerActivity with the URL under the "imgurl" extra.
     */
    override fun imageClicked(imageUrl: String) {
        val intent = Intent(this,ImageViewerActivity::class.java)
        intent.putExtra("imgurl",imageUrl)
        startActivity(intent)
    }
}
