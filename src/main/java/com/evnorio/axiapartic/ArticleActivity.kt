/*
 * Shows one article resource. onCreate reads a resource id from the launching intent and asks
 * TasksViewModel to load it. The LiveData observers set up in initViewModel then either fill in
 * the headline, header image and content items or show an error snackbar. Pull-to-refresh runs the
 * same fetch again, and the content items are kept in resourceContentList, which is given to
 * MultiResourceArticleAdapter and refilled in place after each successful load. Tapping an image
 * in the list opens ImageViewerActivity with that image's URL.
 */
package com.evnorio.axiapartic

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseActivity.BaseActivity
import com.evnorio.axiaparticipant.data.pojo.resource.Resource
import com.evnorio.axiaparticipant.data.pojo.resource.ResourceContent
import com.evnorio.axiaparticipant.partner.resource.ImageClickListener
import com.evnorio.axiaparticipant.partner.resource.ImageViewerActivity
import com.evnorio.axiaparticipant.partner.resource.MultiResourceArticleAdapter
import com.evnorio.axiaparticipant.patient.navigationDrawer.TasksViewModel
import com.evnorio.axiaparticipant.utils.AppConst
import com.evnorio.axiaparticipant.utils.NetworkReachability
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

/**
 * Acts as its own refresh listener for the swipe layout and as the image click listener given to
 * the adapter.
 */
class ArticleActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, ImageClickListener {

    /**
     * Set in initViewModel. Every call on it uses a safe call, so if it is still null, a request
     * is skipped without any error.
     */
    private var tasksViewModel: TasksViewModel? = null

    /**
     * If both ids are present, this one wins over taskResourceIdSearch in fetchResourcesId and
     * onRefresh.
     */
    private var taskResourceId: String? = null
    private var taskResourceIdSearch: String? = null

    /**
     * The same list object is passed to the adapter in initRecyclerViewAdapter, and setDataToView
     * clears and refills it before notifying the adapter.
     */
    private  val resourceContentList = ArrayList<ResourceContent>()

    private var taskResourceTargetId: String? = null

    private var multiResourceArticleAdapter: MultiResourceArticleAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article)

        val articleTitle = findViewById<TextView>(R.id.article_title)
        // The title stays blank until a loaded resource supplies its headline.
        articleTitle.text = ""

        // The observers must be registered and the view model assigned before fetchResourcesId
        // runs; otherwise the request would be skipped through the null view model.
        initViewModel()

        // These extras are read only once, here. A refresh reuses the same values.
        taskResourceId = intent.getStringExtra("resObjId")

        taskResourceTargetId = intent.getStringExtra("restargetId")

        taskResourceIdSearch = intent.getStringExtra("resObjIdSearch")
        initSwipeRefresh()
        fetchResourcesId()
        initRecyclerViewAdapter()
    }

    private fun initRecyclerViewAdapter() {
        val id_recycler_article = findViewById<RecyclerView>(R.id.id_recycler_article)
        id_recycler_article.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL, false
        )
        multiResourceArticleAdapter = MultiResourceArticleAdapter(WeakReference(this), resourceContentList, this)
        id_recycler_article.adapter = multiResourceArticleAdapter
    }

    /**
     * If neither id was passed, no request is made, so the loading indicator never appears and the
     * screen stays empty.
     */
    private fun fetchResourcesId() {
        if (taskResourceId != null) {
            println("Search  taskResourceId $taskResourceId ")
            fetchResources(taskResourceId!!)
        } else if (taskResourceIdSearch != null) {
            println("Search  taskResourceId $taskResourceIdSearch ")
            fetchResources(taskResourceIdSearch!!)
        }
    }

    private fun initSwipeRefresh() {
        val swipeRefreshArticle= findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_article)
        swipeRefreshArticle.setOnRefreshListener(this)
    }

    /**
     * The refresh spinner is cleared straight away whether or not a request starts; after that,
     * loading is shown by the separate progress bar.
     */
    override fun onRefresh() {

        if (NetworkReachability.isNetworkAvailable(this)) {
            if (taskResourceId != null) {
                fetchResources(taskResourceId!!)
            } else if (taskResourceIdSearch != null) {
                fetchResources(taskResourceIdSearch!!)
            }
        } else {
            val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(coordinatorLayout, this)
        }
        val swipeRefreshArticle = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_article)
        swipeRefreshArticle.isRefreshing = false
    }

    /**
     * Shows the progress bar before the request, and one of the observers in initViewModel hides
     * it when the result arrives. When offline, only the snackbar is shown and the indicator is
     * left as it was.
     */
    private fun fetchResources(taskResourceId: String) {
        if (NetworkReachability.isNetworkAvailable(this)) {
            showLoadingIndicator()
            tasksViewModel?.resourceBaseResources(taskResourceId)
        } else {
            val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(coordinatorLayout, this)
        }
    }

    private fun initViewModel() {
        // Scoped to this activity. Because each observer uses the activity as its lifecycle owner,
        // it only receives updates while the activity is started.
        tasksViewModel = ViewModelProvider(this).get(TasksViewModel::class.java)
        // Shows the message as an error snackbar, or the generic text if the message is null. This
        // observer does not hide the progress bar.
        tasksViewModel?.responseOk?.observe(this, { responseOk ->
            if (responseOk.message !=null){
                val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)

                AxiaApplication.showErrorSnackbar(coordinatorLayout, responseOk.message.toString())
            }else{
                val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)

                AxiaApplication.showErrorSnackbar(coordinatorLayout, "Something went wrong")
            }

        })

        // A failed request posts null here, shown as the generic error.
        tasksViewModel?.resourceBaseSuccessResponse?.observe(this, { resourceBase ->
            if (resourceBase?.resource != null) {
                hideLoadingIndicator()
                setDataToView(resourceBase.resource)
            } else {
                hideLoadingIndicator()
                val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)

                AxiaApplication.showErrorSnackbar(
                    coordinatorLayout, "Something went wrong"
                )
            }
        })

        // A server message takes precedence. 401 and 403 lead to sign-in only when no errorMessage
        // is present; any other error without one shows the generic text.
        tasksViewModel?.taskErrorResponse?.observe(this, { errorResponse ->
            hideLoadingIndicator()
            if (errorResponse?.errorMessage != null) {
                val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)

                AxiaApplication.showErrorSnackbar(
                    coordinatorLayout,
                    errorResponse.errorMessage!!
                )
            } else if (errorResponse?.statusCode == AppConst.FORBIDDEN || errorResponse?.statusCode == AppConst.UNAUTHORIZED) {
                // Session no longer authorized: send the user back to sign in
                navigateToSignInActivityUnAuth()
            } else {
                AxiaApplication.showErrorSnackbar(findViewById(R.id.coordinator_layout), "Something went wrong")
            }
        })
    }

    private fun setDataToView(resource: Resource) {

        // The image loads asynchronously with a black placeholder. Both callbacks hide the
        // progress bar, which the observer has usually hidden already.
        Picasso.get().load(resource.media).placeholder(R.color.black).centerCrop().fit()
            .into(
                findViewById<ImageView>(R.id.img_body_part), object : Callback {
                    override fun onSuccess() {
                        hideLoadingIndicator()
                    }

                    override fun onError(e: Exception) {
                        hideLoadingIndicator()
                    }
                }
            )

        val articleTitle = findViewById<TextView>(R.id.article_title)
        articleTitle.text = resource.headline
        // Clearing first means a refresh replaces the items instead of adding a second copy.
        resourceContentList.clear()
        // An absent or empty content list leaves the no-article view as it is.
        val resourceContent = resource.resourceContent.orEmpty()
        // For example, three content items hide the no-article view and give the adapter three
        // rows. A later load with zero items empties the list but does not show the view again.
        if (resourceContent.size >0){
            val tv_no_article = findViewById<TextView>(R.id.tv_no_article)
            tv_no_article.visibility = View.GONE
        }
        for (i in 0 until resourceContent.size) {
            resourceContentList.add(resourceContent[i])
        }
        multiResourceArticleAdapter?.notifyDataSetChanged()
    }

    private fun markTaskReadApiCall(taskId: String?) {
        if (NetworkReachability.isNetworkAvailable(this)) {
            if (taskId != null) {
                tasksViewModel?.markTaskDoneApi(taskId)
            }
        } else {
            val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(coordinatorLayout, this)
        }
    }

    /**
     * Kept public, as is hideLoadingIndicator.
     */
    fun showLoadingIndicator() {
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        progressBar.visibility = View.VISIBLE
    }

    fun hideLoadingIndicator() {
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        progressBar.visibility = View.GONE
    }

    /**
     * Passes the tapped URL under the "imgurl" extra.
     */
    override fun imageClicked(imageUrl: String) {
        val intent = Intent(this, ImageViewerActivity::class.java)
        intent.putExtra("imgurl", imageUrl)
        startActivity(intent)
    }
}
