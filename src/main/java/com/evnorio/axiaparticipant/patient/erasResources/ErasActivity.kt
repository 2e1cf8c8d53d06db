/*
 * Runs the ERAS resources screen. A horizontal, snapping row of care stages sits above a nested
 * list of resources grouped by category, with read-progress bars, a navigation drawer and bottom
 * sheets for the surgeon and help contacts. Loading runs through ErasViewModel observers: onResume
 * fetches stages, the stage observer picks the session's current stage and requests its resources,
 * and the resource observer groups them, rebinds MainAdapter and recomputes progress. Scrolling
 * the stage row changes selectedStageIndex and refetches resources for that stage. Tapping a
 * resource marks it done before it opens, and returning sets onActivityResult so onResume skips
 * the full reload while onRefresh refetches only the current stage.
 */
package com.evnorio.axiaparticipant.patient.erasResources

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evnorio.axiapartic.ArticleActivity
import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseActivity.BaseActivity
import com.evnorio.axiaparticipant.bottomSheet.BottomSheetAdapter
import com.evnorio.axiaparticipant.bottomSheet.BottomSheetClickListener
import com.evnorio.axiaparticipant.bottomSheet.HelpViewModel
import com.evnorio.axiaparticipant.bottomSheet.SurgeonViewModel
import com.evnorio.axiaparticipant.data.pojo.help.Partner
import com.evnorio.axiaparticipant.data.pojo.patientProfile.Stage
import com.evnorio.axiaparticipant.data.pojo.resource.Resource
import com.evnorio.axiaparticipant.data.pojo.surgeon.ProviderResponse
import com.evnorio.axiaparticipant.notification.NotificationAlertActivity
import com.evnorio.axiaparticipant.partner.videoActivity.VideoActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.DrawerListAdapter
import com.evnorio.axiaparticipant.patient.navigationDrawer.MyOnClickListener
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavItem
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.TasksViewModel
import com.evnorio.axiaparticipant.patient.profile.ProfileActivity
import com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing.QuestionnairesListActivity
import com.evnorio.axiaparticipant.search.SearchActivity
import com.evnorio.axiaparticipant.utils.AppConst
import com.evnorio.axiaparticipant.utils.NetworkReachability
import com.evnorio.axiaparticipant.utils.SessionManager
import com.example.nested_recycler_view.MainAdapter
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.infideap.drawerbehavior.AdvanceDrawerLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.lang.ref.WeakReference

/**
 * Implements every listener interface itself, so adapters, sheets and views all call back into
 * this one object, and onClick tells its sources apart by view id.
 */
class ErasActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener,
    View.OnClickListener, BottomSheetClickListener, MyOnClickListener, onSubItemClickedListener,
    SwipeRefreshLayout.OnRefreshListener {
    private lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
    private var advanceDrawerLayout: AdvanceDrawerLayout? = null

    private var navigationViewTop: NavigationView? = null
    private var navigationViewBottom: NavigationView? = null
    private var helpViewModel: HelpViewModel? = null
    private var toolbar: Toolbar? = null
    private var tasksViewModel: TasksViewModel? = null
    private var surgeonViewModel: SurgeonViewModel? = null
    /**
     * Source of stages, resources and mark read or unread results; each of its LiveData is
     * observed in initStageListViewModel and drives the rest of the screen.
     */
    private var erasViewModel: ErasViewModel? = null
    /**
     * Bound to stagesList itself, so the stage observer clearing and refilling that list is what
     * the stage row shows after notifyDataSetChanged.
     */
    private var erasAdapter: ErasAdapter? = null
    /**
     * Replaced by a new instance each time resources arrive; the one built in onCreate only gives
     * the list an adapter before the first response.
     */
    private var erasResourceListAdapter: MainAdapter? = null
    /**
     * Filled only by the stage observer, which clears it first; a size of zero is how onRefresh
     * decides that a full reload is needed.
     */
    private var stagesList: ArrayList<Stage> = arrayListOf()
    var sessionManager: SessionManager? = null
    /**
     * Holds only the surgeon sheet, so the close button handled in onClick can dismiss it; the
     * help sheet is kept in a local variable.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Backing list for MainAdapter; onResume and onRefresh swap in a new list, and
     * initErasListAdapter clears and refills whichever list is current before binding it.
     */
    private var mainArrayList: ArrayList<MainHeadingData> = arrayListOf()
    /**
     * Index into stagesList of the stage whose resources are shown. The stage observer sets it to
     * the session's stage and the scroll listener to the last fully visible stage; it is also the
     * request code when a resource is opened.
     */
    var selectedStageIndex: Int = 0
    private var resourcelist: ArrayList<Resource> = arrayListOf()
    private var adapterDrawer: DrawerListAdapter? = null
    /**
     * Shared with adapterDrawer, which is created before setStageNav fills it, so refilling this
     * list in place and notifying the adapter updates the drawer.
     */
    private val navItemList = ArrayList<NavItem>()

    /**
     * Set by onActivityResult, which runs before onResume when a resource screen returns, so
     * onResume skips its full reload once; onResume clears it again.
     */
    var onActivityResult: Boolean = false
    var targetId: String? = null

    /**
     * Setup order matters where one step uses another's result. initViews must find the drawer
     * layout before the toggle and navigation listeners use it, and initToolbar must run before
     * the toggle receives the toolbar. The observers are registered here but deliver only once the
     * activity is started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eras)
        AxiaApplication.setActiveActivity(this.localClassName)

        initSessionManager()
        initStageListViewModel()
        initSurgeonViewModel()
        initHelpViewModel()
        initMainListAdapter()
        initViews()
        initToolbar()
        setClickListeners()
        setActionBarToggle()
        setOnNavigationItemSelectedListener()
        initStagesRecyclerView()
        initSwipeRefresh()
        initNavDrawerAdapter()
        advanceDrawerLayout?.setViewScale(Gravity.START, 0.9f)
        advanceDrawerLayout?.setViewElevation(Gravity.START, 20f)

        // When launched from a notification, the target id is passed on to
        // NotificationAlertActivity, which opens on top of this screen; this screen's own loading
        // still runs in onResume.
        if (intent.getBooleanExtra("notificationFlow", false)) {
            targetId = intent.getStringExtra("targetIdNotificationFlow")
            openBottomNotificationSheet(targetId)
        }

    }

    private fun openBottomNotificationSheet(targetId: String?) {
        println("opening NotificationAlertActivityfromsam")

        val intent = Intent(this, NotificationAlertActivity::class.java)
        intent.putExtra("targetIdNotificationFlow", targetId)

        this.startActivity(
            intent
        )
    }

    private fun initSessionManager() {
        sessionManager = SessionManager(WeakReference(this))
    }

    /**
     * Rebuilds the three drawer entries. The numbers 1 to 3 are the codes onDrawerItemClicked
     * switches on, and only the tasks entry shows the stage, upper-cased.
     */
    private fun setStageNav(userStage: String?) {
        navItemList.clear()
        navItemList.add(NavItem(1, "My Tasks", "STAGE: ${userStage?.toUpperCase()}",  R.drawable.nav_icon_task))
        navItemList.add(NavItem(2, "ERAS Resources", "", R.drawable.nav_icon_resources))
        navItemList.add(NavItem(3, "Questionnaires", "", R.drawable.nav_icon_questionnaire))
        adapterDrawer?.notifyDataSetChanged()
    }

    /**
     * Gives the resource list a layout manager and an adapter over the current, still empty
     * mainArrayList; later responses replace the adapter.
     */
    private fun initMainListAdapter() {
        erasResourceListAdapter = MainAdapter(WeakReference(this), mainArrayList, this)
        val mLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_eras_list).layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.recycler_eras_list).adapter = erasResourceListAdapter
    }

    override fun onResume() {
        super.onResume()
        // Skipped once after returning from a resource screen, because onRefresh, already run from
        // onActivityResult, covers that case.
        if (onActivityResult != true) {

            // Both session values are asserted non-null, so this reload requires a stored user
            // stage and group text.
            val userStage = sessionManager?.userStage!!
            setStageNav(userStage)
            val headerView = findViewById<NavigationView>(R.id.nav_view_top).getHeaderView(0)
            headerView.findViewById<TextView>(R.id.id_group_text).text =
                AxiaApplication.getFirstLetterUpperCase(sessionManager?.groupText!!)

            //initialized here to avoid duplication of array on resuming/re-opening the activity.
            mainArrayList = ArrayList()
            resourcelist = ArrayList()
            fetchTaskStagesApi()
        }
        onActivityResult = false

    }

    private fun initSwipeRefresh() {
        findViewById<SwipeRefreshLayout>(R.id.itemsswipetorefresh).setOnRefreshListener(this)
    }

    /**
     * Requests tasks and stages together behind one loading indicator; the stage observer, not
     * this method, then asks for the selected stage's resources. Offline, it only shows the
     * internet snackbar.
     */
    private fun fetchTaskStagesApi() {
        if (NetworkReachability.isNetworkAvailable(this)) {
            showLoadingIndicator()
            tasksViewModel?.fetchTask()
            erasViewModel?.fetchStages()
        } else {
            val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(coordinatorLayout, this)
        }
    }

    private fun initStageListViewModel() {
        erasViewModel = ViewModelProvider(this).get(ErasViewModel::class.java)

        // Handles each stage response; a null response or a null stage list changes nothing apart
        // from hiding the indicator.
        erasViewModel?.stagesSuccessResponse?.observe(this, Observer { response ->
            hideLoadingIndicator()


            response?.stages?.let {
                stagesList.clear() // cleared so that re-fetching the stages does not duplicate them

                for (i in 0 until it.size) {
                    // Flags each stage whose name equals the session's stage. If several match,
                    // the last one becomes selectedStageIndex; if none match, the index keeps its
                    // previous value, which is 0 on a fresh activity.
                    response.stages!![i].currentStage =
                        sessionManager?.userStage?.equals(response.stages!![i].name)!!
                    if (response.stages!![i].currentStage == true) {
                        selectedStageIndex = i
                    }
                    stagesList.add(response.stages!![i])

                }

                // With stages, fetches resources for the selected one: for example, stages [Pre,
                // Surgery, Post] with session stage Surgery give index 1 and that stage's id. With
                // no stages, the empty-stage message is shown instead.
                if (stagesList.size > 0) {
                    setDataToViews(stagesList[selectedStageIndex].id)
                } else {
                    setNoDataToViews()
                }

            }


        })

        // Replaces resourcelist with the new response rather than appending to it. An empty list
        // shows the no-resources message; anything else is grouped and displayed.
        erasViewModel?.resourceResponse?.observe(this, Observer { response ->
            response?.resources?.let {
                hideLoadingIndicator()
                resourcelist = arrayListOf()
                resourcelist.addAll(response.resources!!)
                if (resourcelist.size > 0) {
                    setResourceslistData(resourcelist)
                } else {
                    setResourcesNoData()
                }

            }
        })
        // Hides the indicator for any failure and shows the server's message only when it has one.
        erasViewModel?.responseError?.observe(this, Observer {
            hideLoadingIndicator()
            it?.let { errorResponse ->
                errorResponse.errorMessage?.let {
                    val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                    AxiaApplication.showErrorSnackbar(
                        coordinatorLayout,
                        it
                    )
                }

                // A forbidden or unauthorized status also leaves this screen for sign-in, after
                // any message has been shown.
                if (errorResponse.statusCode == AppConst.FORBIDDEN || errorResponse.statusCode == AppConst.UNAUTHORIZED) {

                    navigateToSignInActivityUnAuth()
                }
            }

        })
        // Answer to markTaskDoneApi. A message in the response means the mark succeeded, and the
        // resource stored by onSubItemClicked is opened; no message shows a generic error and
        // opens nothing.
        erasViewModel?.responseOk?.observe(this, Observer {
            hideLoadingIndicator()
            it?.message?.let {
                openResource()
            } ?: run {
                val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                AxiaApplication.showErrorSnackbar(
                    coordinatorLayout,
                    "Something went wrong"
                )
            }
        })
        // Answer to markTaskUnRead. The server's message is shown and onRefresh reloads the
        // current stage, so the read marks and counts update.
        erasViewModel?.responseUnReadOk?.observe(this, Observer { responseBody ->
            hideLoadingIndicator()
            responseBody?.let {
                val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                AxiaApplication.showErrorSnackbar(
                    coordinatorLayout,
                    responseBody.message.toString()
                )
                onRefresh()
            } ?: run {
                val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                AxiaApplication.showErrorSnackbar(
                    coordinatorLayout,
                    "Something went wrong"
                )
            }
        })
    }

    /**
     * Resource last tapped in the list, kept so openResource can use it once the mark-done
     * response arrives.
     */
    var resource: Resource? = null

    /**
     * Articles open ArticleActivity and every other type opens VideoActivity, both with the
     * resource's touchPoint and id; the type check ignores case. Both are started for a result, so
     * returning triggers onActivityResult and a refresh.
     */
    private fun openResource() {

        if (NetworkReachability.isNetworkAvailable(this)) {

            if (resource?.type.equals("article", false)) {
                val intent = Intent(this, ArticleActivity::class.java)
                intent.putExtra("restargetId", resource?.touchPoint)
                intent.putExtra("resObjId", resource?.id)
                this.startActivityForResult(intent, selectedStageIndex)


            } else {
                val intent = Intent(this, VideoActivity::class.java)
                intent.putExtra("restargetId", resource?.touchPoint)
                intent.putExtra("resObjId", resource?.id)
                this.startActivityForResult(intent, selectedStageIndex)

            }
        } else {
            val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(coordinatorLayout, this)
        }
    }

    /**
     * Swaps the progress summary for the no-resources message.
     */
    private fun setResourcesNoData() {
        hideLoadingIndicator()
        findViewById<TextView>(R.id.id_noresources_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.list_info).visibility = View.GONE
    }

    /**
     * Swaps the stage row for the no-stage message.
     */
    private fun setNoDataToViews() {
        hideLoadingIndicator()
        findViewById<TextView>(R.id.id_nostage_layout).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recycler_stage).visibility = View.GONE
    }

    /**
     * Clears the old resources and requests those of the given stage, then shows the stage row
     * scrolled to the selected stage. The resource list itself is redrawn only when
     * resourceResponse arrives.
     */
    private fun setDataToViews(id: String?) {
        hideLoadingIndicator()
        resourcelist.clear()
        erasViewModel?.fetchResources(id)
        erasAdapter?.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.recycler_stage).visibility = View.VISIBLE
        findViewById<TextView>(R.id.id_nostage_layout).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recycler_stage).scrollToPosition(selectedStageIndex)

    }

    /**
     * Collects category names and removes duplicates, keeping the order of first appearance. Every
     * resource must carry a category with a name and an id, since both are asserted non-null.
     */
    private fun setResourceslistData(resourcelist: ArrayList<Resource>) {

        val categoryNames = arrayListOf<String>()
        val categoryIds = arrayListOf<String>()

        for (i in 0 until resourcelist.size) {
            categoryNames.add(resourcelist[i].category!!.name!!)
            categoryIds.add(resourcelist[i].category!!.id!!)

        }
        val newList = categoryNames.distinct()

        // Because resourcelist is non-empty when this runs, the distinct list is too, so this
        // check also keeps the progress maths below from dividing by zero.
        if (newList.isNotEmpty()) {
            initErasListAdapter(resourcelist, newList)
        }

    }

    /**
     * Builds one heading per category, holding that category's resources in response order:
     * resources in [Diet, Exercise, Diet] give Diet with two entries and Exercise with one. Each
     * inner pass scans the whole resource list, so the work grows with categories times resources.
     */
    fun initErasListAdapter(
        resourcelist: ArrayList<Resource>,
        categoryList: List<String>
    ) {

        val newResourceList: ArrayList<MainHeadingData> = arrayListOf()
        for (i in 0 until categoryList.size) {
            val subItemList: ArrayList<SubHeadingData> = arrayListOf()
            for (j in 0 until resourcelist.size) {
                if (categoryList[i] == resourcelist[j].category?.name) {
                    subItemList.add(SubHeadingData(resourcelist[j], 1))
                }
            }
            newResourceList.add(MainHeadingData(categoryList[i], subItemList, 0))
        }

        // The contents of the shared list are replaced rather than appended, so repeated responses
        // do not stack sections. A fresh adapter is then bound to it and shown from its first
        // heading.
        mainArrayList.clear()
        mainArrayList.addAll(newResourceList)
        erasResourceListAdapter = MainAdapter(WeakReference(this), mainArrayList, this)
        findViewById<RecyclerView>(R.id.recycler_eras_list).adapter = erasResourceListAdapter
        erasResourceListAdapter?.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.recycler_eras_list).scrollToPosition(0)
        // Progress is computed from the same resources that were just grouped.
        calCulateThroughStage(resourcelist)
    }

    /**
     * Counts read and total resources overall and per type, then fills the article, video and
     * whole-stage bars with those counts.
     */
    private fun calCulateThroughStage(newResourceList: ArrayList<Resource>) {
        var totalRead = 0
        var totalCount = 0

        var articlesRead = 0
        var articlesTotal = 0
        var videosRead = 0
        var videosTotal = 0

        // The type comparison ignores case, anything that is not an article counts as a video, and
        // isRead must be non-null for every resource.
        for (i in 0 until newResourceList.size) {
            totalCount++

            if (newResourceList[i].type.equals("article", false)) {
                articlesTotal++
                if (newResourceList[i].isRead!!) {
                    totalRead++
                    articlesRead++
                }
            } else {
                videosTotal++
                if (newResourceList[i].isRead!!) {
                    totalRead++
                    videosRead++
                }
            }
        }

        // Each bar's max is that type's total, so 2 read of 5 articles shows "2/5 Articles" with
        // the bar two fifths full.
        findViewById<TextView>(R.id.tv_article_score).text = "$articlesRead/${articlesTotal} Articles"
        findViewById<ProgressBar>(R.id.progress_article).max = articlesTotal
        findViewById<ProgressBar>(R.id.progress_article).progress = articlesRead
        findViewById<TextView>(R.id.tv_video).text = "$videosRead/${videosTotal} Videos"
        findViewById<ProgressBar>(R.id.progress_bar_video).max = videosTotal
        findViewById<ProgressBar>(R.id.progress_bar_video).progress = videosRead


        // The text rounds while the bar truncates: 2 read of 3 gives 66.67, shown as 67% but drawn
        // as progress 66. totalCount is above zero here, because the list always holds at least
        // one resource when this runs.
        findViewById<TextView>(R.id.tv_through_text).text =
            "${Math.round(((totalRead.toDouble() / totalCount.toDouble())) * 100)}% Through Stage"
        findViewById<ProgressBar>(R.id.progress_through).max = 100
        findViewById<ProgressBar>(R.id.progress_through).progress =
            ((totalRead.toDouble() / totalCount.toDouble())* 100).toInt()


        // Hides the no-resources message only as INVISIBLE, so it keeps its space, and reveals the
        // progress summary.
        findViewById<TextView>(R.id.id_noresources_layout).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.list_info).visibility = View.VISIBLE
    }

    /**
     * Binds the drawer list to navItemList, which stays empty until onResume or onRefresh calls
     * setStageNav.
     */
    private fun initNavDrawerAdapter() {

        adapterDrawer = DrawerListAdapter(this, navItemList, this)
        findViewById<ListView>(R.id.lst_menu_items).adapter = adapterDrawer


    }

    /**
     * A response without a partner list opens nothing; a null response shows a generic error.
     */
    private fun initHelpViewModel() {
        helpViewModel = ViewModelProvider(this).get(HelpViewModel::class.java)
        helpViewModel?.providerResponse?.observe(this, Observer {

            hideLoadingIndicator()
            it?.let {

                it.partnerList?.let { partners -> sethelpList(partners) }

            } ?: run {
                val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                AxiaApplication.showErrorSnackbar(coordinatorLayout, "Something went wrong")


            }
        })
    }

    /**
     * Builds a new sheet on each call and keeps it only locally. Its emergency row routes through
     * onClick to emergencyCall, and partner rows call back onBottomSheetItemClicked.
     */
    private fun sethelpList(partners: List<Partner>) {
        val bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setContentView(layoutInflater.inflate(R.layout.bottm_sheet_help, null))
        val mLayoutManager = LinearLayoutManager(this)
        bottomSheetDialog.findViewById<RecyclerView>(R.id.bottom_sheet_recycler)?.layoutManager =
            mLayoutManager
        val adapter = BottomSheetAdapter(WeakReference(this), partners as ArrayList<Partner>, this)
        bottomSheetDialog.findViewById<RecyclerView>(R.id.bottom_sheet_recycler)?.adapter =
            adapter

        bottomSheetDialog.findViewById<TextView>(R.id.id_help_name)?.text =
            "Emergenecy :  Call 911"
        bottomSheetDialog.findViewById<RelativeLayout>(R.id.id_emergency_layout)
            ?.setOnClickListener(this)

        bottomSheetDialog.show()
    }

    /**
     * A null provider response shows a generic error. Failures show any message and, for forbidden
     * or unauthorized statuses, go to sign-in, as the stage errors do.
     */
    private fun initSurgeonViewModel() {
        surgeonViewModel = ViewModelProvider(this).get(SurgeonViewModel::class.java)
        surgeonViewModel?.provider?.observe(this, Observer {
            hideLoadingIndicator()
            it?.let {

                openBottomSurgeonSheet(it)

            } ?: run {
                val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                AxiaApplication.showErrorSnackbar(coordinatorLayout, "Something went wrong")

            }
        })

        surgeonViewModel?.providerErrorResponse?.observe(this, Observer {
            hideLoadingIndicator()
            it?.let { errorResponse ->
                errorResponse.errorMessage?.let {
                    val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                    AxiaApplication.showErrorSnackbar(coordinatorLayout, it)

                }
                if (errorResponse.statusCode == AppConst.FORBIDDEN || errorResponse.statusCode == AppConst.UNAUTHORIZED) {

                    navigateToSignInActivityUnAuth()
                }
            }

        })
    }

    /**
     * Stores the sheet in bottomSheetDialog so the close text, routed through onClick, can dismiss
     * it. The provider is asserted non-null, and the bio is set only when present.
     */
    private fun openBottomSurgeonSheet(response: ProviderResponse) {
        bottomSheetDialog = BottomSheetDialog(this)

        bottomSheetDialog!!.setContentView(layoutInflater.inflate(R.layout.bottm_sheet_surgeon, null))

        bottomSheetDialog!!.findViewById<TextView>(R.id.id_surgeon_name)?.text =
            response.provider!!.name
        response.provider!!.bio?.let {
            bottomSheetDialog!!.findViewById<TextView>(R.id.id_surgeon_description)
                ?.text = it
        }
        bottomSheetDialog!!.findViewById<TextView>(R.id.id_surgeon_desg)?.text =
            response.provider!!.title

        bottomSheetDialog!!.findViewById<TextView>(R.id.id_surgeon_close)?.setOnClickListener(this)

        // The placeholder shows until Picasso finishes, and both callbacks hide the loading
        // indicator whether or not the picture loads.
        Picasso.get()
            .load(response.provider!!.picture)
            .placeholder(R.drawable.ic_profile_dummy)
            .into(
                bottomSheetDialog!!.findViewById<CircleImageView>(R.id.id_surgeon_image)!!,
                object : Callback {

                    override fun onSuccess() {
                        hideLoadingIndicator()
                    }

                    override fun onError(e: Exception) {
                        hideLoadingIndicator()
                    }
                })

        bottomSheetDialog!!.show()
    }

    private fun initStagesRecyclerView() {
        // snaps the horizontal stage list onto single items
        val helper: SnapHelper = LinearSnapHelper()
        helper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recycler_stage))
        findViewById<RecyclerView>(R.id.recycler_stage).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // With item animations off, notifyDataSetChanged on the stage adapter redraws the row
        // without animating.
        findViewById<RecyclerView>(R.id.recycler_stage).itemAnimator = null
        // The adapter reads stagesList directly, with Helper.stageColours passed as its colour
        // source.
        erasAdapter = ErasAdapter(this, stagesList, Helper.stageColours)
        findViewById<RecyclerView>(R.id.recycler_stage).adapter = erasAdapter


        findViewById<RecyclerView>(R.id.recycler_stage).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            // Each scroll callback that finds a fully visible stage takes the last such position
            // as the selection and requests that stage's resources, one request per callback. With
            // no stage fully visible, it only hides the no-resources message.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                if (layoutManager.findLastCompletelyVisibleItemPosition() >= 0) {
                    selectedStageIndex = layoutManager.findLastCompletelyVisibleItemPosition()
                    fetchResourcesSwipe(selectedStageIndex)
                } else {
                    findViewById<TextView>(R.id.id_noresources_layout).visibility = View.INVISIBLE
                }

            }
        })

        findViewById<RecyclerView>(R.id.recycler_stage).computeHorizontalScrollOffset()
    }

    /**
     * Uses the index only when stages exist. Offline, it only shows the internet snackbar.
     */
    private fun fetchResourcesSwipe(swipedStageIndex: Int) {
        if (NetworkReachability.isNetworkAvailable(this)) {
            showLoadingIndicator()
            if (stagesList.size > 0) {
                fetchResourcesList(stagesList[swipedStageIndex].id)
            }
        } else {
            val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(coordinatorLayout, this)
        }
    }

    private fun fetchResourcesList(id: String?) {
        erasViewModel?.fetchResources(id)
    }

    /**
     * Looks up the drawer layout and both navigation views that later setup steps depend on.
     */
    private fun initViews() {
        advanceDrawerLayout = findViewById(R.id.advanced_navigation_drawer_layout)

        navigationViewTop = findViewById(R.id.nav_view_top)
        navigationViewBottom = findViewById(R.id.nav_view_bottom)

    }


    /**
     * Clears the title, so the action bar shows no text of its own.
     */
    private fun initToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(null)
    }

    private fun setClickListeners() {
        findViewById<ImageView>(R.id.img_search).setOnClickListener(this)
    }


    private fun setActionBarToggle() {
        // Needs advanceDrawerLayout and toolbar from initViews and initToolbar, so it must run
        // after both.
        actionBarDrawerToggle = ActionBarDrawerToggle(
            this,
            advanceDrawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )

        // To change the Navigation Drawer Toggle Button Color to White
        actionBarDrawerToggle.drawerArrowDrawable.color = getColor(R.color.white)
        // To keep the Navigation Drawer Toggle Button in Sync with the state of Navigation Drawer
        advanceDrawerLayout?.addDrawerListener(actionBarDrawerToggle)
        actionBarDrawerToggle.syncState()

    }

    /**
     * The top and bottom navigation views share this activity as listener, so
     * onNavigationItemSelected handles the ids of both.
     */
    private fun setOnNavigationItemSelectedListener() {
        navigationViewTop?.setNavigationItemSelectedListener(this)
        navigationViewBottom?.setNavigationItemSelectedListener(this)

    }

    /**
     * Back first closes an open start drawer; only with the drawer closed does the activity handle
     * back normally.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (advanceDrawerLayout?.isDrawerOpen(Gravity.START) == true) {
            advanceDrawerLayout?.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Known items close the drawer and return true; unknown ones return false and leave it as it
     * is. My Tasks finishes this screen after starting NavigationDrawerActivity with clear-top, so
     * back does not return here.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.nav_my_tasks -> {
                val intent = Intent(this, NavigationDrawerActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                this.startActivity(intent)
                finish()
            }

            R.id.nav_eras_resources -> {

                advanceDrawerLayout?.closeDrawers()
            }
            R.id.nav_my_profile -> {
                advanceDrawerLayout?.closeDrawer(Gravity.START)
                navigateToProfileActivity()

            }

            R.id.nav_meet_your_surgeon -> {

                advanceDrawerLayout?.closeDrawers()

                apiCallSurgeon()

            }

            R.id.nav_help -> {
                advanceDrawerLayout?.closeDrawers()
                apiCallHelp()
            }

            else -> return false
        }

        advanceDrawerLayout?.closeDrawer(Gravity.START)
        return true
    }

    /**
     * Unlike the My Tasks path, this screen is not finished, so back returns here.
     */
    private fun navigateToProfileActivity() {
        val intent = Intent(this, ProfileActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        this.startActivity(intent)
    }


    /**
     * Shows the loading indicator until the help observer runs, or only the internet snackbar when
     * offline.
     */
    private fun apiCallHelp() {
        if (NetworkReachability.isNetworkAvailable(this)) {
            showLoadingIndicator()
            helpViewModel?.fetchHelp()
        } else {
            val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(coordinatorLayout, this)
        }
    }

    /**
     * Shows the loading indicator until a surgeon observer runs, or only the internet snackbar
     * when offline.
     */
    private fun apiCallSurgeon() {
        if (NetworkReachability.isNetworkAvailable(this)) {
            showLoadingIndicator()
            surgeonViewModel?.fetchSurgeon()
        } else {
            val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(coordinatorLayout, this)
        }
    }

    /**
     * One indicator serves every request, so the first response to arrive hides it even if another
     * request is still pending.
     */
    fun showLoadingIndicator() {
        findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.VISIBLE
    }

    fun hideLoadingIndicator() {
        findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.GONE
    }


    /**
     * Views from the screen and from both bottom sheets share this handler; ids not listed are
     * ignored.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.id_emergency_layout -> {
                emergencyCall()
            }
            R.id.img_search -> {
                navigateToSearchActicity()
            }
            R.id.id_surgeon_close -> {
                // Only the surgeon sheet is stored, so this dismisses that sheet.
                bottomSheetDialog?.dismiss()
            }


        }
    }

    /**
     * Places a call through callOn with the number shown on the help sheet's emergency row.
     */
    private fun emergencyCall() {
        callOn(911)
    }

    /**
     * Calls the tapped partner's phone number through callPartnerNo.
     */
    override fun onBottomSheetItemClicked(partner: Partner) {
        callPartnerNo(partner.phone)
    }

    /**
     * Codes match those set in setStageNav: 1 opens tasks, 2 is this screen and only closes the
     * drawer, and 3 opens questionnaires and finishes this screen. Other codes do nothing.
     */
    override fun onDrawerItemClicked(code: Int) {


        when {
            code == 1 -> {
                navigateToNavigationDrawerActivity()
            }
            code == 2 -> {
                advanceDrawerLayout?.closeDrawer(Gravity.START)
            }
            code == 3 -> {
                navigateToQuestionnairesActivity()
            }
        }
    }

    /**
     * Not finished here, unlike the My Tasks menu path.
     */
    private fun navigateToNavigationDrawerActivity() {
        val intent = Intent(this, NavigationDrawerActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        this.startActivity(intent)
    }

    private fun navigateToQuestionnairesActivity() {
        val intent = Intent(this, QuestionnairesListActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        this.startActivity(intent)
        finish()

    }

    /**
     * Runs for any request code and result, including a cancelled one. It sets the flag before
     * onResume so the full reload is skipped, and refetches the current stage's resources instead.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        onActivityResult = true
        onRefresh()

    }

    /**
     * Marks the resource done first; it opens only after responseOk reports success. Nothing
     * happens when the resource or its touchPoint is null.
     */
    override fun onSubItemClicked(resource: Resource?) {
        this.resource = resource
        markTaskReadApiCall(resource?.touchPoint)
    }

    private fun markTaskReadApiCall(resourceId: String?) {
        if (NetworkReachability.isNetworkAvailable(this)) {

            resourceId?.let {
                showLoadingIndicator()
                erasViewModel?.markTaskDoneApi(resourceId)
            }
        } else {
            val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(coordinatorLayout, this)
        }
    }

    /**
     * Marks the resource with this touchPoint unread, and the responseUnReadOk observer then
     * reloads the stage; a null touchPoint does nothing.
     */
    override fun onImageClicked(touchPoint: String?) {
        if (NetworkReachability.isNetworkAvailable(this)) {

            touchPoint?.let {
                showLoadingIndicator()
                erasViewModel?.markTaskUnRead(it)
            }
        } else {
            val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(coordinatorLayout, this)
        }
    }

    /**
     * With no stages loaded yet, it repeats onResume's full reload. Either way it then refetches
     * resources for selectedStageIndex and stops the swipe spinner.
     */
    override fun onRefresh() {
        println("StageListValue " + stagesList.size + " ")
        if (stagesList.size == 0) {
            val userStage = sessionManager?.userStage!!
            setStageNav(userStage)
            val headerView = findViewById<NavigationView>(R.id.nav_view_top).getHeaderView(0)
            headerView.findViewById<TextView>(R.id.id_group_text).text =
                AxiaApplication.getFirstLetterUpperCase(sessionManager?.groupText!!)

            //initialized here to avoid duplication of array on resuming/re-opening the activity.
            mainArrayList = ArrayList()
            resourcelist = ArrayList()
            fetchTaskStagesApi()
        }
        resourcelist.clear()
        // A new list, as in onResume: the bound adapter keeps the one it shows until the response
        // binds a fresh adapter, so it is never emptied under it.
        mainArrayList = ArrayList()
        fetchResourcesSwipe(selectedStageIndex)
        // Set straight away rather than when data arrives, because the loading indicator, not the
        // swipe spinner, tracks the request.
        findViewById<SwipeRefreshLayout>(R.id.itemsswipetorefresh).isRefreshing = false
    }

    /**
     * Opens search on top of this screen without finishing it.
     */
    private fun navigateToSearchActicity() {
        this.startActivity(
            Intent(
                this,
                SearchActivity::class.java
            )
        )
    }
}
