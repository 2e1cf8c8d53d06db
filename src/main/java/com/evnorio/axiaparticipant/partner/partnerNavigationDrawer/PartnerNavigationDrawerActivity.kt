/*
 * Drives the partner's main screen: a navigation drawer, a horizontal stage carousel and, below
 * it, the resources of the selected stage grouped by category with read-progress bars. Stages
 * arrive through ErasViewModel. The stage matching the session's user stage is selected, and
 * scrolling the carousel then requests that stage's resources, which are grouped into
 * MainHeadingData rows and counted for the progress views. Clicking a resource marks it read and,
 * once the server answers, opens an article or video screen for a result; returning refreshes the
 * stage. The drawer also opens bottom sheets for the surgeon and for help contacts, each loaded
 * through its own view model whose LiveData this activity observes.
 */
package com.evnorio.axiaparticipant.partner.partnerNavigationDrawer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evnorio.axiapartic.ArticleActivity
import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseActivity.BaseActivity
import com.evnorio.axiaparticipant.bottomSheet.BottomSheetAdapter
import com.evnorio.axiaparticipant.bottomSheet.BottomSheetClickListener
import com.evnorio.axiaparticipant.bottomSheet.HelpViewModel
import com.evnorio.axiaparticipant.bottomSheet.SurgeonViewModel
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.help.HelpResponse
import com.evnorio.axiaparticipant.data.pojo.help.Partner
import com.evnorio.axiaparticipant.data.pojo.patientProfile.Stage
import com.evnorio.axiaparticipant.data.pojo.patientProfile.StagesResponse
import com.evnorio.axiaparticipant.data.pojo.resource.Resource
import com.evnorio.axiaparticipant.data.pojo.resource.ResourceResponse
import com.evnorio.axiaparticipant.data.pojo.responseOk.ResponseOk
import com.evnorio.axiaparticipant.data.pojo.surgeon.ProviderResponse
import com.evnorio.axiaparticipant.partner.profileActivity.PartnerProfileActivity
import com.evnorio.axiaparticipant.partner.videoActivity.VideoActivity
import com.evnorio.axiaparticipant.patient.erasResources.ErasAdapter
import com.evnorio.axiaparticipant.patient.erasResources.ErasViewModel
import com.evnorio.axiaparticipant.patient.erasResources.Helper
import com.evnorio.axiaparticipant.patient.erasResources.MainHeadingData
import com.evnorio.axiaparticipant.patient.erasResources.SubHeadingData
import com.evnorio.axiaparticipant.patient.erasResources.onSubItemClickedListener
import com.evnorio.axiaparticipant.patient.navigationDrawer.TasksViewModel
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
 * Acts as its own listener for MainAdapter sub-item clicks, drawer menu items, view clicks,
 * help-sheet partner clicks and swipe-to-refresh, so each of those callbacks below is routed
 * through this one instance and shares its fields.
 */
class PartnerNavigationDrawerActivity : BaseActivity(),
    onSubItemClickedListener,
    NavigationView.OnNavigationItemSelectedListener,
    View.OnClickListener,
    BottomSheetClickListener,
    SwipeRefreshLayout.OnRefreshListener {
    private var advanceDrawerLayout: AdvanceDrawerLayout? = null
    private var actionBarDrawerToggle: ActionBarDrawerToggle? = null
    private var toolbar: Toolbar? = null
    private var navigationViewTop: NavigationView? = null
    private var navigationViewBottom: NavigationView? = null
    /**
     * Holds the most recent surgeon sheet so the close handler in onClick can dismiss it.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var helpViewModel: HelpViewModel? = null
    private var erasViewModel: ErasViewModel? = null
    private var tasksViewModel: TasksViewModel? = null
    private var surgeonViewModel: SurgeonViewModel? = null
    var sessionManager: SessionManager? = null
    private var index: Int = 0
    private var erasAdapter: ErasAdapter? = null
    private var erasResourceListAdapter: MainAdapter? = null
    /**
     * Position in stagesList of the stage whose resources are shown. It is set from the matching
     * user stage when stages load and from the last fully visible card while scrolling, then
     * reused by onRefresh and as the request code in openResource.
     */
    var selectedStageIndex: Int = 0
    /**
     * Backing list for the grouped resource rows; cleared and refilled by initErasListAdapter, and
     * replaced with a new instance in onResume and onRefresh.
     */
    var mainArrayList: ArrayList<MainHeadingData> = ArrayList()
    private var stagesList: ArrayList<Stage> = ArrayList()
    private var resourcelist: ArrayList<Resource> = ArrayList()
    /**
     * Resource last clicked in the list, kept so the responseOk observer can open it after the
     * mark-read request succeeds.
     */
    var resource: Resource? = null
    /**
     * Set by onActivityResult, which Android calls before onResume when a started activity
     * returns, so onResume skips its full reload once; onResume clears it again.
     */
    var onActivityResult: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_navigation_drawer)
        AxiaApplication.setActiveActivity(localClassName)
        // The order matters: view models are bound before any request can fire.
        // initSurgeonViewModel runs before initHelpViewModel because the latter observes
        // surgeonViewModel's error LiveData, and the drawer toggle needs the drawer from initViews
        // and the toolbar from initToolbar.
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
        // Configures how AdvanceDrawerLayout scales and raises the main content while the start
        // drawer is open.
        advanceDrawerLayout?.setViewScale(Gravity.START, 0.9f)
        advanceDrawerLayout?.setViewElevation(Gravity.START, 20f)
    }

    private fun initSessionManager() {
        sessionManager = SessionManager(WeakReference(this))
    }

    override fun onResume() {
        super.onResume()
        // Skipped right after a returning activity, since onActivityResult has already run
        // onRefresh; otherwise each resume redraws the group header and reloads stages from
        // scratch.
        if (!onActivityResult) {
            findViewById<NavigationView>(R.id.nav_view_top).getHeaderView(0).findViewById<TextView>(
                R.id.id_group_text
            ).text =
                AxiaApplication.getFirstLetterUpperCase(sessionManager?.groupText!!)
            // New list instances replace the old ones instead of being cleared; the grouped list
            // is rebuilt, with a new MainAdapter, once resources arrive.
            mainArrayList = ArrayList()
            resourcelist = ArrayList()
            fetchTaskStagesApi()
        }
        onActivityResult = false
    }

    private fun initMainListAdapter() {
        erasResourceListAdapter =
            MainAdapter(WeakReference(this), mainArrayList, this)
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_eras_list).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recycler_eras_list).adapter = erasResourceListAdapter
    }

    private fun setClickListeners() {
        findViewById<ImageView>(R.id.img_search).setOnClickListener(this)
    }

    /**
     * Any result, whatever the request or result code, sets the flag and refreshes the selected
     * stage's resources, so read status changed in the article or video screen shows up here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        onActivityResult = true
        onRefresh()
    }

    /**
     * Shows the loading indicator, which the stages observer hides when the response arrives; when
     * offline, only a connectivity snackbar is shown and nothing is requested.
     */
    private fun fetchTaskStagesApi() {
        val context: Context = this
        if (NetworkReachability.isNetworkAvailable(context)) {
            showLoadingIndicator()
            tasksViewModel?.fetchTask()
            erasViewModel?.fetchStages()
        } else {
            val layout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(layout, context)
        }
    }

    private fun initStagesRecyclerView() {
        // The snap helper settles the horizontal carousel on one stage card after a fling, which
        // makes the last completely visible card usable as the selection.
        LinearSnapHelper().attachToRecyclerView(findViewById(R.id.recycler_stage))
        findViewById<RecyclerView>(R.id.recycler_stage).layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // Item animations are off, so notifyDataSetChanged after a stage reload redraws the cards
        // directly.
        findViewById<RecyclerView>(R.id.recycler_stage).itemAnimator = null
        erasAdapter = ErasAdapter(this, stagesList, Helper.stageColours)
        findViewById<RecyclerView>(R.id.recycler_stage).adapter = erasAdapter
        findViewById<RecyclerView>(R.id.recycler_stage).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager: LinearLayoutManager =
                    recyclerView.layoutManager as LinearLayoutManager
                // findLastCompletelyVisibleItemPosition returns -1 when no card is fully visible,
                // for example mid-swipe between cards; then the no-resources text is hidden and
                // nothing is requested. This runs on each onScrolled call, not only when the
                // selected card changes.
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

    private fun initSwipeRefresh() {
        findViewById<SwipeRefreshLayout>(R.id.itemsswipetorefresh).setOnRefreshListener(this)
    }

    private fun initSurgeonViewModel() {
        surgeonViewModel = ViewModelProvider(this).get(SurgeonViewModel::class.java)
        // Hides the indicator shown by apiCallSurgeon; a non-null response opens the surgeon
        // sheet, a null one shows a generic error snackbar.
        surgeonViewModel?.provider?.observe(this, object : Observer<ProviderResponse?> {
            override fun onChanged(t: ProviderResponse?) {
                hideLoadingIndicator()
                if (t != null) {
                    openBottomSurgeonSheet(t)
                } else {
                    val layout = findViewById<CoordinatorLayout>(R.id.layout_profile_patient)
                    AxiaApplication.showErrorSnackbar(layout, "Something went wrong")
                }
            }
        })
    }

    private fun openBottomSurgeonSheet(providerResponse: ProviderResponse) {
        // Each call builds a new sheet and stores it in bottomSheetDialog, so the close button,
        // routed to onClick, dismisses the most recent one.
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog!!.setContentView(
            layoutInflater.inflate(
                R.layout.bottm_sheet_surgeon,
                null
            )
        )
        bottomSheetDialog!!.findViewById<TextView>(R.id.id_surgeon_name)?.text =
            providerResponse.provider!!.name
        // The bio is written only when present, so a null bio leaves the layout's own text in
        // place.
        if (providerResponse.provider!!.bio != null) {
            bottomSheetDialog!!.findViewById<TextView>(R.id.id_surgeon_description)?.text =
                providerResponse.provider!!.bio
        }
        bottomSheetDialog!!.findViewById<TextView>(R.id.id_surgeon_desg)?.text =
            providerResponse.provider!!.title
        bottomSheetDialog!!.findViewById<TextView>(R.id.id_surgeon_close)?.setOnClickListener(this)
        // Picasso shows the placeholder until the picture loads; both callbacks hide the loading
        // indicator, whether the image loads or fails.
        Picasso.get().load(providerResponse.provider!!.picture)
            .placeholder(R.drawable.ic_profile_dummy)
            .into(
                bottomSheetDialog!!.findViewById<CircleImageView>(R.id.id_surgeon_image),
                object : Callback {
                    override fun onSuccess() {
                        hideLoadingIndicator()

                    }

                    override fun onError(e: java.lang.Exception?) {
                        hideLoadingIndicator()
                    }
                })
        bottomSheetDialog!!.show()
    }

    private fun initHelpViewModel() {
        helpViewModel = ViewModelProvider(this).get(HelpViewModel::class.java)
        // Both branches hide the indicator from apiCallHelp; only a response carrying a partner
        // list opens the help sheet.
        helpViewModel?.providerResponse?.observe(this, object : Observer<HelpResponse?> {
            override fun onChanged(t: HelpResponse?) {
                if (t != null) {
                    hideLoadingIndicator()
                    t.partnerList?.let { sethelpList(it) }
                } else {
                    hideLoadingIndicator()
                    val layout = findViewById<CoordinatorLayout>(R.id.layout_profile_patient)
                    AxiaApplication.showErrorSnackbar(layout, "Something went wrong")
                }
            }
        })
        // This observer belongs to surgeonViewModel but is registered here, so it relies on
        // initSurgeonViewModel having run first; otherwise the ?. call would skip registration
        // without error. A message is shown when present, and a forbidden or unauthorized status
        // sends the user to sign-in.
        surgeonViewModel?.providerErrorResponse?.observe(
            this,
            object : Observer<ErrorResponse?> {
                override fun onChanged(t: ErrorResponse?) {
                    hideLoadingIndicator()
                    if (t?.errorMessage != null) {
                        AxiaApplication.showErrorSnackbar(
                            findViewById(R.id.coordinator_layout),
                            t.errorMessage!!
                        )
                    }
                    if (t?.statusCode == AppConst.FORBIDDEN || t?.statusCode == AppConst.UNAUTHORIZED) {
                        navigateToSignInActivityUnAuth()
                    }
                }
            })

        // Help errors are handled the same way. Both checks run independently, so an unauthorized
        // error that carries a message shows the snackbar and then navigates to sign-in.
        helpViewModel?.providerErrorResponse?.observe(this, object : Observer<ErrorResponse?> {
            override fun onChanged(t: ErrorResponse?) {
                hideLoadingIndicator()
                if (t?.errorMessage != null) {
                    AxiaApplication.showErrorSnackbar(
                        findViewById(R.id.coordinator_layout),
                        t.errorMessage!!
                    )
                }
                if (t?.statusCode == AppConst.FORBIDDEN || t?.statusCode == AppConst.UNAUTHORIZED) {
                    navigateToSignInActivityUnAuth()
                }
            }
        })
    }

    private fun emergencyCall() {
        callOn(911)
    }

    /**
     * Invoked through the BottomSheetClickListener handed to BottomSheetAdapter when a partner row
     * is tapped; dials that partner's phone.
     */
    override fun onBottomSheetItemClicked(partner: Partner) {
        callPartnerNo(partner.phone)
    }

    /**
     * Shared by every request path; the overlay stays visible until an observer or a Picasso
     * callback calls hideLoadingIndicator.
     */
    fun showLoadingIndicator() {
        findViewById<RelativeLayout>(R.id.loading_indicator).visibility =
            View.VISIBLE
    }

    fun hideLoadingIndicator() {
        findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.GONE
    }

    /**
     * Builds a fresh help sheet for each response, held only in a local variable. The emergency
     * row routes its click to onClick, which calls emergencyCall.
     */
    private fun sethelpList(partnerList: List<Partner>) {
        val bottomSheet: BottomSheetDialog = BottomSheetDialog(this)
        bottomSheet.setContentView(
            layoutInflater.inflate(
                R.layout.bottm_sheet_help,
                null
            )
        )
        val layoutManager: LinearLayoutManager = LinearLayoutManager(this)
        bottomSheet.findViewById<RecyclerView>(R.id.bottom_sheet_recycler)?.layoutManager =
            layoutManager
        val adapter: BottomSheetAdapter = BottomSheetAdapter(
            WeakReference(this),
            partnerList as ArrayList<Partner>, this
        )
        bottomSheet.findViewById<RecyclerView>(R.id.bottom_sheet_recycler)?.adapter = adapter
        bottomSheet.findViewById<TextView>(R.id.id_help_name)?.text = "Emergenecy :  Call 911"
        bottomSheet.findViewById<RelativeLayout>(R.id.id_emergency_layout)
            ?.setOnClickListener(this)
        bottomSheet.show()
    }


    private fun initViews() {
        advanceDrawerLayout = findViewById(R.id.advanced_navigation_drawer_layout)
        navigationViewTop = findViewById(R.id.nav_view_top)
        navigationViewBottom = findViewById(R.id.nav_view_bottom)
    }

    private fun initToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = null
    }

    private fun setActionBarToggle() {
        // The toggle links the toolbar's drawer icon to the drawer; calling syncState after adding
        // it as a listener makes the icon match the drawer's current open state.
        actionBarDrawerToggle = ActionBarDrawerToggle(
            this,
            advanceDrawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        actionBarDrawerToggle?.drawerArrowDrawable?.setColor(getColor(R.color.white))
        advanceDrawerLayout?.addDrawerListener(actionBarDrawerToggle!!)
        actionBarDrawerToggle?.syncState()
    }

    private fun setOnNavigationItemSelectedListener() {
        navigationViewTop?.setNavigationItemSelectedListener(this)
        navigationViewBottom?.setNavigationItemSelectedListener(this)
    }

    override fun onBackPressed() {
        // Back first closes an open start drawer and leaves the screen only when the drawer is
        // already closed.
        if (advanceDrawerLayout?.isDrawerOpen(Gravity.START) == true) {
            advanceDrawerLayout?.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Both drawer menus share this handler. Matched ids fall through to closing the start drawer
     * and return true; any other id returns false without closing it.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_eras_resources -> {
                advanceDrawerLayout?.closeDrawers();
            }
            R.id.id_emergency_layout -> {
                emergencyCall()
            }
            R.id.nav_meet_your_surgeon -> {
                advanceDrawerLayout?.closeDrawers();
                apiCallSurgeon()
            }
            R.id.nav_help -> {
                advanceDrawerLayout?.closeDrawers();
                apiCallHelp()
            }

            // Opening the profile finishes this activity, so going back from the profile does not
            // return here.
            R.id.nav_my_profile -> {
                advanceDrawerLayout?.closeDrawer(Gravity.START)
                startActivity(Intent(this, PartnerProfileActivity::class.java))
                finish()
            }
            R.id.img_close -> {
                bottomSheetDialog?.dismiss()
            }
            R.id.img_search -> {
                navigateToSearchActicity()
            }
            else -> return false
        }
        advanceDrawerLayout?.closeDrawer(Gravity.START)
        return true
    }

    private fun navigateToSearchActicity() {
        startActivity(Intent(this, SearchActivity::class.java))
    }

    /**
     * The result arrives through the providerResponse and providerErrorResponse observers set up
     * in initHelpViewModel.
     */
    private fun apiCallHelp() {
        val context: Context = this
        if (NetworkReachability.isNetworkAvailable(context)) {
            showLoadingIndicator()
            helpViewModel?.fetchHelp()
        } else {
            val layout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(layout, context)
        }
    }

    /**
     * The result arrives through the provider observer from initSurgeonViewModel and the
     * providerErrorResponse observer registered in initHelpViewModel.
     */
    private fun apiCallSurgeon() {
        val context: Context = this
        if (NetworkReachability.isNetworkAvailable(context)) {
            showLoadingIndicator()
            surgeonViewModel?.fetchSurgeon()
        } else {
            val layout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(layout, context)
        }
    }

    /**
     * Handles plain view clicks: the help sheet's emergency row, the sheet close buttons and the
     * toolbar search icon; other ids are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.id_emergency_layout -> {
                emergencyCall()
            }
            R.id.img_close, R.id.id_surgeon_close -> {
                bottomSheetDialog?.dismiss()
            }
            R.id.img_search -> {
                navigateToSearchActicity()
            }
        }
    }

    /**
     * When no stages are loaded yet, stages are requested again first. Resources for
     * selectedStageIndex are then requested; with an empty stagesList fetchResourcesSwipe shows
     * the indicator but sends nothing, and the stages observer hides it later. The swipe spinner
     * stops at once, while the loading overlay tracks the requests.
     */
    override fun onRefresh() {
        if (stagesList.size == 0) {
            findViewById<NavigationView>(R.id.nav_view_top).getHeaderView(0).findViewById<TextView>(
                R.id.id_group_text
            ).text =
                AxiaApplication.getFirstLetterUpperCase(sessionManager?.groupText!!)
            mainArrayList = ArrayList()
            resourcelist = ArrayList()
            fetchTaskStagesApi()
        }
        resourcelist.clear()
        mainArrayList.clear()
        fetchResourcesSwipe(selectedStageIndex)
        findViewById<SwipeRefreshLayout>(R.id.itemsswipetorefresh).isRefreshing = false
    }

    /**
     * swipedStageIndex must be a valid position in stagesList; with an empty list no request is
     * sent.
     */
    private fun fetchResourcesSwipe(swipedStageIndex: Int) {
        val context: Context = this
        if (NetworkReachability.isNetworkAvailable(context)) {
            showLoadingIndicator()
            if (stagesList.size > 0) {
                fetchResourcesList(stagesList[swipedStageIndex].id)
            }
        } else {
            val layout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(layout, context)
        }
    }


    private fun fetchResourcesList(stageID: String?) {
        erasViewModel?.fetchResources(stageID)
    }

    private fun initStageListViewModel() {

        erasViewModel = ViewModelProvider(this).get(ErasViewModel::class.java)

        // Marks each stage as current when its name equals the session's user stage and selects
        // it. If several match, the last one wins; if none matches, selectedStageIndex keeps its
        // previous value. Example: stages A, B, C with user stage B gives selectedStageIndex 1. A
        // response without stages only hides the indicator.
        erasViewModel?.stagesSuccessResponse?.observe(this, object : Observer<StagesResponse?> {
            override fun onChanged(t: StagesResponse?) {
                hideLoadingIndicator()
                if (t?.stages != null) {
                    stagesList.clear()
                    for (i in t.stages!!.indices) {
                        t.stages!![i].currentStage =
                            sessionManager?.userStage?.equals(t.stages!![i].name)!!
                        if (t.stages!![i].currentStage == true) {
                            selectedStageIndex = i
                        }
                        stagesList.add(t.stages!![i])
                    }
                    if (stagesList.size > 0) {
                        // Resources are requested for the selected stage. The scroll to
                        // selectedStageIndex in setDataToViews then fetches it again through the
                        // scroll listener.
                        setDataToViews(stagesList[selectedStageIndex].id)
                    } else {
                        setNoDataToViews()
                    }
                }
            }

        })

        // Errors from any ErasViewModel request land here: a message is shown when present, and a
        // forbidden or unauthorized status sends the user to sign-in.
        erasViewModel?.responseError?.observe(this, object : Observer<ErrorResponse?> {
            override fun onChanged(t: ErrorResponse?) {
                hideLoadingIndicator()
                if (t?.errorMessage != null) {
                    AxiaApplication.showErrorSnackbar(
                        findViewById(R.id.coordinator_layout),
                        t.errorMessage!!
                    )
                }
                if (t?.statusCode == AppConst.FORBIDDEN || t?.statusCode == AppConst.UNAUTHORIZED) {
                    navigateToSignInActivityUnAuth()
                }
            }
        })

        erasViewModel?.resourceResponse?.observe(this, object : Observer<ResourceResponse?> {
            override fun onChanged(t: ResourceResponse?) {
                if (t?.resources != null) {
                    hideLoadingIndicator()
                    // The response is copied into a fresh list instead of being held directly.
                    // A null response or list (a failed request) hides the indicator and shows a
                    // generic error.
                    resourcelist = ArrayList()
                    this@PartnerNavigationDrawerActivity.resourcelist.addAll(t.resources!!)
                    // A non-empty list feeds both the grouped list and the progress counts; an
                    // empty one hides the progress block and shows the no-resources text instead.
                    if (resourcelist.size > 0) {
                        setResourceslistData(resourcelist)
                    } else {
                        setResourcesNoData()
                    }
                } else {
                    hideLoadingIndicator()
                    AxiaApplication.showErrorSnackbar(findViewById(R.id.coordinator_layout), "Something went wrong")
                }
            }
        })
        // Answer to markTaskDoneApi from onSubItemClicked; only a response carrying a message
        // opens the stored resource.
        erasViewModel?.responseOk?.observe(this, object : Observer<ResponseOk?> {
            override fun onChanged(t: ResponseOk?) {
                hideLoadingIndicator()
                if (t?.message != null) {
                    openResource()
                } else {
                    val layout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                    AxiaApplication.showErrorSnackbar(layout, "Something went wrong")
                }
            }
        })

        // Answer to markTaskUnRead from onImageClicked: the server message is shown, and onRefresh
        // reloads the stage so the read counts update.
        erasViewModel?.responseUnReadOk?.observe(this, object : Observer<ResponseOk?> {
            override fun onChanged(t: ResponseOk?) {
                hideLoadingIndicator()
                if (t != null) {
                    val layout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                    AxiaApplication.showErrorSnackbar(layout, "${t.message}")
                    onRefresh()
                } else {
                    val layout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                    AxiaApplication.showErrorSnackbar(layout, "Something went wrong")
                }
            }
        })


    }

    private fun openResource() {
        val context: Context = this
        if (NetworkReachability.isNetworkAvailable(context)) {

            // The type is compared case-sensitively, so only exactly "article" opens
            // ArticleActivity and every other type opens VideoActivity. Both screens get the touch
            // point and the resource id; the request code is selectedStageIndex, which
            // onActivityResult does not read.
            if (resource?.type.equals("article", false)) {
                val intent: Intent = Intent(context, ArticleActivity::class.java)
                intent.putExtra("restargetId", resource?.touchPoint)
                intent.putExtra("resObjId", resource?.id)
                startActivityForResult(intent, selectedStageIndex)
            } else {
                val intent: Intent = Intent(context, VideoActivity::class.java)
                intent.putExtra("restargetId", resource?.touchPoint)
                intent.putExtra("resObjId", resource?.id)
                startActivityForResult(intent, selectedStageIndex)
            }
        } else {
            val layout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(layout, context)
        }
    }

    private fun openBottomSurgeonSheetNotification() {
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog!!.setContentView(
            layoutInflater.inflate(
                R.layout.bottm_sheet_notification,
                null
            )
        )
        bottomSheetDialog!!.findViewById<TextView>(R.id.id_notification_detail)?.text =
            "Notification Details"
        bottomSheetDialog!!.findViewById<TextView>(R.id.id_notification_time)?.text =
            "It should only take about 4 min"
        bottomSheetDialog!!.findViewById<TextView>(R.id.id_remind_later)
            ?.setOnClickListener(this)
        bottomSheetDialog!!.findViewById<Button>(R.id.btn_take_questions)
            ?.setOnClickListener(this)
        bottomSheetDialog!!.show()
    }

    /**
     * Used when the stages response holds an empty list: the carousel is hidden and the no-stage
     * text is shown.
     */
    private fun setNoDataToViews() {
        findViewById<TextView>(R.id.id_nostage_layout).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recycler_stage).visibility = View.GONE
    }

    /**
     * Requests resources for the given stage id and redraws the carousel after stagesList has been
     * refilled, then shows the carousel and hides the no-stage text.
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
     * Collects each resource's category name and keeps the distinct ones in first-seen order; for
     * example Diet, Exercise, Diet gives Diet, Exercise. That order becomes the heading order.
     */
    private fun setResourceslistData(resourcelist: ArrayList<Resource>) {
        val categoryNames = ArrayList<String>()
        val categoryIds = ArrayList<String>()
        for (i in resourcelist.indices) {
            categoryNames.add(resourcelist[i].category?.name!!)
            categoryIds.add(resourcelist[i].category?.id!!)
        }
        val unique = categoryNames.distinct()
        if (unique.isNotEmpty()) {
            initErasListAdapter(resourcelist, unique)
        }
    }

    private fun setResourcesNoData() {
        findViewById<TextView>(R.id.id_noresources_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.list_info).visibility = View.GONE
    }

    /**
     * Groups resources under their category headings by a nested scan, so each heading holds its
     * resources in response order. Example: headings Diet, Exercise over r1 Diet, r2 Exercise, r3
     * Diet gives Diet [r1, r3] and Exercise [r2]. mainArrayList is refilled, a new MainAdapter is
     * attached and the progress counts are recomputed.
     */
    fun initErasListAdapter(resourcelist: ArrayList<Resource>, categoryList: List<String>) {
        val mainHeadinglist = ArrayList<MainHeadingData>()
        for (i in categoryList.indices) {
            val subHeadingList = ArrayList<SubHeadingData>()
            println("Value for----------------------------------- " + categoryList[i] + "  index " + i)
            for (j in resourcelist.indices) {
                if (categoryList[i] == resourcelist[j].category?.name) {
                    subHeadingList.add(
                        SubHeadingData(
                            resourcelist[j],
                            1
                        )
                    )
                    println("Value for--------------------------inner loop--------- " + resourcelist[j].category?.name + " index " + j + " ")
                }
            }
            mainHeadinglist.add(
                MainHeadingData(
                    categoryList[i],
                    subHeadingList,
                    0
                )
            )
        }
        mainArrayList.clear()
        mainArrayList.addAll(mainHeadinglist)
        erasResourceListAdapter = MainAdapter(
            WeakReference(this),
            mainArrayList, this
        )
        findViewById<RecyclerView>(R.id.recycler_eras_list).adapter = erasResourceListAdapter
        erasResourceListAdapter?.notifyDataSetChanged()
        calCulateThroughStage(resourcelist)
    }

    /**
     * Splits resources into articles and everything else, counting the read ones via isRead.
     * Example: 3 articles with 2 read and 2 videos with 1 read show 2/3 Articles, 1/2 Videos and
     * 3/5 = 60% Through Stage. The only shown caller passes a non-empty list, so totalCount is at
     * least 1.
     */
    private fun calCulateThroughStage(newResourceList: java.util.ArrayList<Resource>) {
        var videoReadCount = 0
        var videoTotalCount = 0
        var articleReadCount = 0
        var articleTotalCount = 0
        var totalReadCount = 0
        var totalCount = 0
        for (k in newResourceList.indices) {
            totalCount++
            if (newResourceList[k].type.equals("article", false)) {
                articleTotalCount++
                if (newResourceList[k].isRead!!) {
                    totalReadCount++
                    articleReadCount++
                }
            } else {
                videoTotalCount++
                if (newResourceList[k].isRead!!) {
                    totalReadCount++
                    videoReadCount++
                }
            }
        }
        findViewById<TextView>(R.id.tv_article_score).text =
            "${articleReadCount}/${articleTotalCount} Articles"
        // max is set before progress because ProgressBar clamps progress to max; with no articles
        // both values are 0.
        findViewById<ProgressBar>(R.id.progress_article).max = articleTotalCount
        findViewById<ProgressBar>(R.id.progress_article).progress = articleReadCount
        findViewById<TextView>(R.id.tv_video).text =
            "${videoReadCount}/${videoTotalCount} Videos"
        findViewById<ProgressBar>(R.id.progress_bar_video).max = videoTotalCount
        findViewById<ProgressBar>(R.id.progress_bar_video).progress = videoReadCount
        // Math.round rounds the label to the nearest percent while toInt truncates for the bar, so
        // 2 of 3 read shows 67% but fills the bar to 66.
        val rate = (totalReadCount.toDouble() / totalCount.toDouble()) * 100
        findViewById<TextView>(R.id.tv_through_text).text = "${Math.round(rate)}% Through Stage"
        findViewById<ProgressBar>(R.id.progress_through).max = 100
        findViewById<ProgressBar>(R.id.progress_through).progress = rate.toInt()
        // Reverses setResourcesNoData, bringing the progress block back once counts are filled.
        findViewById<TextView>(R.id.id_noresources_layout).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.list_info).visibility = View.VISIBLE
        hideLoadingIndicator()
    }

    /**
     * Stores the resource first, because the responseOk observer opens whatever resource holds
     * when the mark-read answer arrives.
     */
    override fun onSubItemClicked(resource: Resource?) {
        this.resource = resource
        markTaskReadApiCall(resource?.touchPoint)
    }

    /**
     * A null touch point sends nothing and leaves the indicator hidden, so the resource is not
     * opened.
     */
    private fun markTaskReadApiCall(taskId: String?) {
        val context: Context = this
        if (NetworkReachability.isNetworkAvailable(context)) {
            if (taskId != null) {
                showLoadingIndicator()
                erasViewModel?.markTaskDoneApi(taskId)
            }
        } else {
            val layout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(layout, context)
        }
    }

    /**
     * Invoked from MainAdapter through onSubItemClickedListener with a resource id. It asks the
     * server to mark that resource unread, and the responseUnReadOk observer handles the answer; a
     * null id does nothing.
     */
    override fun onImageClicked(resourceId: String?) {
        val context: Context = this
        if (NetworkReachability.isNetworkAvailable(context)) {
            if (resourceId != null) {
                showLoadingIndicator()
                erasViewModel?.markTaskUnRead(resourceId)
            }
        } else {
            val layout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(layout, context)
        }
    }


}
