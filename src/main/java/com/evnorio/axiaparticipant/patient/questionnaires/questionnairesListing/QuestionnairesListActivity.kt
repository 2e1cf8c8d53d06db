/*
 * Shows the user's questionnaires in two lists, to be completed and completed, inside a screen
 * with a scaling side drawer, a toolbar search button and bottom sheets for surgeon details and
 * help contacts. onCreate sets up three view models and the views in a fixed order. onStart then
 * fetches tasks, and the task observer sorts the response into two ArrayLists that the
 * RecyclerView adapters are built on. Surgeon and help requests start from the drawer menu and
 * show the loading overlay, and their observers open a bottom sheet when data arrives. Error
 * observers show the server message and hand off to navigateToSignInActivityUnAuth on forbidden or
 * unauthorized status codes.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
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
import com.evnorio.axiaparticipant.data.pojo.surgeon.ProviderResponse
import com.evnorio.axiaparticipant.data.pojo.tasks.Questionnaire
import com.evnorio.axiaparticipant.data.pojo.tasks.TaskResponse
import com.evnorio.axiaparticipant.notification.NotificationAlertActivity
import com.evnorio.axiaparticipant.patient.erasResources.ErasActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.patient.profile.DrawerItemClickListener
import com.evnorio.axiaparticipant.patient.profile.NavDrawerAdapter
import com.evnorio.axiaparticipant.patient.profile.NavItem
import com.evnorio.axiaparticipant.patient.profile.ProfileActivity
import com.evnorio.axiaparticipant.patient.questionnaires.QuestionnairesActivity
import com.evnorio.axiaparticipant.search.SearchActivity
import com.evnorio.axiaparticipant.utils.AppConst
import com.evnorio.axiaparticipant.utils.NetworkReachability
import com.evnorio.axiaparticipant.utils.SessionManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.infideap.drawerbehavior.AdvanceDrawerLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * This one instance is the listener for every interface it implements, so drawer menus, drawer
 * list rows, questionnaire rows, pull to refresh, view clicks and help-sheet rows all call back
 * into it.
 */
class QuestionnairesListActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener,
    DrawerItemClickListener, QuestionnaireClickListener, SwipeRefreshLayout.OnRefreshListener,
    View.OnClickListener, BottomSheetClickListener {
    private var toolbar: Toolbar? = null
    private var advanceDrawerLayout: AdvanceDrawerLayout? = null
    private var actionBarDrawerToggle: ActionBarDrawerToggle? = null
    private var navigationViewTop: NavigationView? = null
    private var navigationViewBottom: NavigationView? = null
    private var navDrawerAdapter: NavDrawerAdapter? = null
    /**
     * Rebuilt on each task response by filterQuestionnairesList and null until the first one
     * arrives, so the notify calls in onRefresh do nothing before then.
     */
    private var adapterCompleted: AdapterCompleted? = null
    private var adapterToBeCompleted: AdapterToBeCompleted? = null
    /**
     * These two lists are cleared and refilled in place, never reassigned, and the same objects
     * are passed to each new adapter.
     */
    private val toBeCompletedList: ArrayList<Questionnaire> = ArrayList()
    private val completedList: ArrayList<Questionnaire> = ArrayList()
    private var questionnaireListViewModel: QuestionnaireListViewModel? = null
    private var surgeonViewModel: SurgeonViewModel? = null
    /**
     * Holds only the most recent surgeon sheet, so onClick can dismiss it from its close button.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var helpViewModel: HelpViewModel? = null
    /**
     * Set only when the screen is opened from a notification.
     */
    var targetId: String? = null

    /**
     * Evaluated once when the instance is built; the RFC 822 zone pattern gives an offset such as
     * +0530 for the device's default zone.
     */
    var timeZoneGMT: String = SimpleDateFormat(
        "ZZZ",
        Locale.getDefault()
    ).format(System.currentTimeMillis())
    /**
     * Keeps the sign and the two hour digits, so +0530 becomes +05 and -0800 becomes -08; the
     * minutes are dropped.
     */
    var formattedTimeZoneGMT = timeZoneGMT[0].toString() + timeZoneGMT[1].toString() + timeZoneGMT[2].toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_questionnaires_list)
        AxiaApplication.setActiveActivity(this@QuestionnairesListActivity.localClassName)
        initViewModel()
        // Order matters here: initHelpViewModel also attaches the observer for surgeonViewModel
        // errors, and that safe call would skip it if surgeonViewModel were still null.
        initSurgeonViewModel()
        initHelpViewModel()
        // initViews and initToolbar must run before setActionBarToggle, which reads
        // advanceDrawerLayout and toolbar. The recycler layout managers are set once here, while
        // adapters are attached later, once per response.
        initViews()
        initToolbar()
        setClickListeners()
        setActionBarToggle()
        setOnNavigationItemSelectedListener()
        initToBeCompletedRecycler()
        initCompletedRecycler()
        initPullToRefresh()
        // While the start drawer is open, the content shrinks to 90% and is raised by 20.
        // advanceDrawerLayout is non-null only after initViews.
        advanceDrawerLayout?.setViewScale(Gravity.START, 0.9f)
        advanceDrawerLayout?.setViewElevation(Gravity.START, 20f)

    // FROM NOTIFICATION, once: a recreated screen has opened the alert already
        if (savedInstanceState == null && intent.getBooleanExtra("notificationFlow", false)) {
            targetId = intent.getStringExtra("targetIdNotificationFlow")
            openBottomNotificationSheet(targetId)

        }

    }
    /**
     * Passes the notification target id on under the same extra key it arrived with.
     */
    private fun openBottomNotificationSheet(targetid: String?) {
        println("opening NotificationAlertActivityfromavi")
        val intent = Intent(
            this@QuestionnairesListActivity,
            NotificationAlertActivity::class.java

        )
        intent.putExtra("targetIdNotificationFlow", targetid)
        startActivity(intent)
    }
    /**
     * Runs on every return to the screen, so the drawer header's group text and the stage on the
     * My Tasks row follow the current session values. groupText must be non-null here, or the !!
     * throws.
     */
    override fun onResume() {
        super.onResume()
        val sessionManager = SessionManager(WeakReference(this))
        val navViewTop: NavigationView = findViewById(R.id.nav_view_top)
        val headerView = navViewTop.getHeaderView(0)
        val tvGroupText = headerView.findViewById<TextView>(R.id.id_group_text)
        tvGroupText.text =
            AxiaApplication.getFirstLetterUpperCase(sessionManager.groupText!!)
        // Each call builds a new adapter rather than updating the old one.
        initNavDrawerAdapter(sessionManager.userStage)
    }

    /**
     * Shared by onStart and onRefresh. Whichever task observer fires next hides the overlay shown
     * here; offline, no request is made and only a snackbar appears.
     */
    private fun fetchTaskApiCall() {
        if (NetworkReachability.isNetworkAvailable(this@QuestionnairesListActivity)) {
            showLoadingIndicator()
            questionnaireListViewModel?.fetchTask()
        } else {
            val layoutQuestionnaireList: CoordinatorLayout =
                findViewById(R.id.layout_questionnaire_list)
            NetworkReachability.showInternetSnackbar(
                layoutQuestionnaireList,
                this@QuestionnairesListActivity
            )
        }
    }

    private fun initPullToRefresh() {
        val pullToRefresh: SwipeRefreshLayout = findViewById(R.id.itemsswipetorefresh)
        pullToRefresh.setOnRefreshListener(this)
    }

    /**
     * Fetching in onStart rather than onCreate reloads the lists each time the screen becomes
     * visible again, for example after returning from a questionnaire.
     */
    override fun onStart() {
        super.onStart()
        fetchTaskApiCall()
    }

    /**
     * Both observers are tied to this activity's lifecycle, so they fire only while it is at least
     * started and are removed when it is destroyed.
     */
    private fun initViewModel() {
        questionnaireListViewModel = ViewModelProvider(this)[QuestionnaireListViewModel::class.java]
        questionnaireListViewModel?.taskResponse?.observe(
            this@QuestionnairesListActivity,
            object : Observer<TaskResponse?> {
                override fun onChanged(t: TaskResponse?) {
                    hideLoadingIndicator()
                    // A response without questionnaires leaves the current lists and views as they
                    // were. A null response, posted on failure, shows a generic message.
                    if (t?.questionnaires != null) {
                        filterQuestionnairesList(t.questionnaires!!)
                    } else if (t == null) {
                        AxiaApplication.showErrorSnackbar(
                            findViewById<CoordinatorLayout>(R.id.layout_questionnaire_list),
                            "Something went wrong"
                        )
                    }
                }
            }
        )

        // Error path: the overlay is hidden, the server message is shown if there is one, and a
        // forbidden or unauthorized status hands control to navigateToSignInActivityUnAuth.
        questionnaireListViewModel?.taskErrorResponse?.observe(
            this@QuestionnairesListActivity,
            object : Observer<ErrorResponse?> {
                override fun onChanged(t: ErrorResponse?) {
                    hideLoadingIndicator()
                    if (t?.errorMessage != null) {
                        val layoutQuestionnaireList: CoordinatorLayout =
                            findViewById(R.id.layout_questionnaire_list)
                        AxiaApplication.showErrorSnackbar(
                            layoutQuestionnaireList,
                            t.errorMessage!!
                        )
                    }
                    if (t?.statusCode == AppConst.FORBIDDEN || t?.statusCode == AppConst.UNAUTHORIZED) {
                        navigateToSignInActivityUnAuth()
                    }
                }
            }
        )
    }

    /**
     * The NavItem ids 0, 1 and 2 match the positions handled in onDrawerItemClicked, so reordering
     * this list means changing that when too. A null stage renders as STAGE: null through the
     * string template.
     */
    private fun initNavDrawerAdapter(userStage: String?) {
        val list: ArrayList<NavItem> = ArrayList()
        list.add(
            NavItem(0, "My Tasks", "STAGE: ${userStage?.uppercase(Locale.getDefault())}", R.drawable.nav_icon_task)
        )
        list.add(
            NavItem(1, "ERAS Resources", "", R.drawable.nav_icon_resources)
        )
        list.add(
            NavItem(2, "Questionnaires", "", R.drawable.nav_icon_questionnaire)
        )
        navDrawerAdapter = NavDrawerAdapter(WeakReference(this@QuestionnairesListActivity), list, this)
        val listViewNavDrawer = findViewById<ListView>(R.id.list_view_nav_drawer)
        listViewNavDrawer.adapter = navDrawerAdapter
    }

    /**
     * A questionnaire counts as completed when attempted equals total. So 3 of 3 is completed and
     * 2 of 3 is to be completed. When progress is null both sides are null, they compare equal,
     * and the item lands in completed.
     */
    private fun filterQuestionnairesList(questionnaireList: List<Questionnaire>) {

        completedList.clear()
        toBeCompletedList.clear()
        for (i in 0 until questionnaireList.size) {
            if (questionnaireList[i].progress?.attempted == questionnaireList[i].progress?.total) {
                completedList.add(questionnaireList[i])
            } else {
                toBeCompletedList.add(questionnaireList[i])
            }
        }

        // A non-empty list shows its section and hides the no-data text. Nothing here shows that
        // text again, so when both lists are empty only the two sections are hidden and the text
        // keeps its earlier visibility.
        if (completedList.size > 0) {
            val llCompleted: LinearLayout = findViewById(R.id.layout_completed)
            llCompleted.visibility = View.VISIBLE
            val tvNoData: TextView = findViewById(R.id.id_nodata_layout)
            tvNoData.visibility = View.GONE
        } else {
            val llCompleted: LinearLayout = findViewById(R.id.layout_completed)
            llCompleted.visibility = View.GONE
        }

        if (toBeCompletedList.size > 0) {
            val llToBeCompleted: LinearLayout = findViewById(R.id.layout_ready_to_be_completed)
            llToBeCompleted.visibility = View.VISIBLE
            val tvNoData: TextView = findViewById(R.id.id_nodata_layout)
            tvNoData.visibility = View.GONE
        } else {
            val llToBeCompleted: LinearLayout = findViewById(R.id.layout_ready_to_be_completed)
            llToBeCompleted.visibility = View.GONE
        }
        // New adapters are built around the same list objects on each response and attached to the
        // recyclers, whose layout managers were set in onCreate.
        initToBeCompletedAdapter()
        initCompletedAdapter()
        adapterCompleted?.notifyDataSetChanged()
        adapterToBeCompleted?.notifyDataSetChanged()

    }

    /**
     * Unlike initToBeCompletedAdapter, this passes no QuestionnaireClickListener.
     */
    private fun initCompletedAdapter() {
        adapterCompleted = AdapterCompleted(WeakReference(this), completedList)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_completed)
        recyclerView.adapter = adapterCompleted
    }

    private fun initToBeCompletedAdapter() {
        adapterToBeCompleted =
            AdapterToBeCompleted(WeakReference(this), toBeCompletedList, this)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_to_be_completed)
        recyclerView.adapter = adapterToBeCompleted
    }

    private fun initToBeCompletedRecycler() {
        val layoutManager = LinearLayoutManager(this)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_to_be_completed)
        recyclerView.layoutManager = layoutManager
    }

    private fun initCompletedRecycler() {
        val layoutManager = LinearLayoutManager(this)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_completed)
        recyclerView.layoutManager = layoutManager
    }

    private fun initViews() {
        advanceDrawerLayout = findViewById(R.id.advanced_navigation_drawer_layout)
        navigationViewTop = findViewById(R.id.nav_view_top)
        navigationViewBottom = findViewById(R.id.nav_view_bottom)
    }

    private fun initToolbar() {
        toolbar = findViewById(R.id.toolbar)
        // setSupportActionBar must run first, or supportActionBar is still null and the title line
        // does nothing.
        setSupportActionBar(toolbar)
        supportActionBar?.title = null
    }

    private fun setClickListeners() {
        val imgSearch = findViewById<ImageView>(R.id.img_search)
        imgSearch.setOnClickListener(this)
    }

    /**
     * Connects the drawer to the toolbar's navigation icon and tints that icon white. syncState
     * makes the icon match the drawer's current open or closed state.
     */
    private fun setActionBarToggle() {
        actionBarDrawerToggle = ActionBarDrawerToggle(
            this,
            advanceDrawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        // actionBarDrawerToggle was assigned just above, so these !! calls cannot fail.
        actionBarDrawerToggle!!.drawerArrowDrawable.color = getColor(R.color.white)
        advanceDrawerLayout?.addDrawerListener(actionBarDrawerToggle!!)
        actionBarDrawerToggle!!.syncState()
    }

    private fun setOnNavigationItemSelectedListener() {
        navigationViewTop?.setNavigationItemSelectedListener(this)
        navigationViewBottom?.setNavigationItemSelectedListener(this)
    }

    /**
     * Handles items from both NavigationViews. Unknown ids return false, so the item is not marked
     * selected; handled ones close the drawers before their action starts.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_meet_your_surgeon -> {
                advanceDrawerLayout?.closeDrawers()
                apiCallSurgeon()
            }
            R.id.nav_help -> {
                advanceDrawerLayout?.closeDrawers()
                apiCallHelp()
            }
            R.id.nav_my_profile -> {
                advanceDrawerLayout?.closeDrawers()
                navigateToProfileActivity()
            }
            else -> {
                return false
            }
        }
        // Reached only for handled items, because the else branch returns early.
        advanceDrawerLayout?.closeDrawer(GravityCompat.START)
        return true
    }


    /**
     * Follows the pattern of fetchTaskApiCall. The help observer or the help error observer, both
     * registered in initHelpViewModel, hides the overlay.
     */
    private fun apiCallHelp() {
        if (NetworkReachability.isNetworkAvailable(this@QuestionnairesListActivity)) {
            showLoadingIndicator()
            helpViewModel?.fetchHelp()
        } else {
            val layoutQuestionnaireList: CoordinatorLayout =
                findViewById(R.id.layout_questionnaire_list)
            NetworkReachability.showInternetSnackbar(
                layoutQuestionnaireList,
                this@QuestionnairesListActivity
            )
        }
    }
    /**
     * The overlay shown here is hidden by the response observer in initSurgeonViewModel or by the
     * surgeon error observer in initHelpViewModel.
     */
    private fun apiCallSurgeon() {
        if (NetworkReachability.isNetworkAvailable(this@QuestionnairesListActivity)) {
            showLoadingIndicator()
            surgeonViewModel?.fetchSurgeon()
        } else {
            val layoutQuestionnaireList: CoordinatorLayout =
                findViewById(R.id.layout_questionnaire_list)
            NetworkReachability.showInternetSnackbar(
                layoutQuestionnaireList,
                this@QuestionnairesListActivity
            )
        }
    }

    private fun navigateToProfileActivity() {
        val intent = Intent(this@QuestionnairesListActivity, ProfileActivity::class.java)
        // CLEAR_TOP together with SINGLE_TOP reuses a ProfileActivity already in the task and
        // removes the screens above it, rather than stacking a new copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    /**
     * Positions come from the NavItem ids built in initNavDrawerAdapter. Position 2 is this
     * screen, so it only closes the drawer; any other position does nothing.
     */
    override fun onDrawerItemClicked(position: Int) {
        when (position) {
            0 -> {
                navigateToNavigationDrawerActivity()
            }
            1 -> {
                navigateToErasActivity()
            }
            2 -> {
                advanceDrawerLayout?.closeDrawer(GravityCompat.START)
            }
        }
    }

    private fun navigateToErasActivity() {
        val intent = Intent(this@QuestionnairesListActivity, ErasActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    private fun navigateToNavigationDrawerActivity() {
        val intent = Intent(this@QuestionnairesListActivity, NavigationDrawerActivity::class.java)
        // Only CLEAR_TOP is set here, unlike the profile and ERAS routes, so the screens above an
        // existing instance are cleared.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * Back first closes an open start drawer, and the screen finishes only when the drawer is
     * already closed.
     */
    override fun onBackPressed() {
        if (advanceDrawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
            advanceDrawerLayout?.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
            finish()
        }
    }

    /**
     * AdapterToBeCompleted rows call this with the questionnaire id, which goes to the next screen
     * under the questionnaireId extra.
     */
    override fun onQuestionnaireClicked(id: String) {
        navigateToQuestionnaireActivity(id)
    }

    private fun navigateToQuestionnaireActivity(questionnaireId: String){
        val intent = Intent(this@QuestionnairesListActivity, QuestionnairesActivity::class.java)
        intent.putExtra("questionnaireId", questionnaireId)
        startActivity(intent)
    }

    /**
     * Looks the overlay up on each call. Each request path that shows it has observers that call
     * hideLoadingIndicator.
     */
    public fun showLoadingIndicator() {
        val progressBar = findViewById<RelativeLayout>(R.id.loading_indicator)
        progressBar.visibility = View.VISIBLE
    }

    public fun hideLoadingIndicator() {
        val progressBar = findViewById<RelativeLayout>(R.id.loading_indicator)
        progressBar.visibility = View.GONE
    }

    /**
     * Clearing both lists and notifying the current adapters empties the recyclers at once. The
     * spinner stops straight away because the overlay from fetchTaskApiCall takes over; offline,
     * the lists stay empty until a later fetch fills them.
     */
    override fun onRefresh() {
        toBeCompletedList.clear()
        completedList.clear()
        fetchTaskApiCall()
        adapterCompleted?.notifyDataSetChanged()
        adapterToBeCompleted?.notifyDataSetChanged()
        val pullToRefresh: SwipeRefreshLayout = findViewById(R.id.itemsswipetorefresh)
        pullToRefresh.isRefreshing = false
    }

    /**
     * One handler for the toolbar search icon, the surgeon sheet's close button and the help
     * sheet's emergency row; clicks from any other view are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_search -> {
                navigateToSearchActicity()
            }
            R.id.id_surgeon_close -> {
                bottomSheetDialog?.dismiss()
            }
            R.id.id_emergency_layout->{
                emergencyCall()
            }

        }
    }

    /**
     * Reached only from the help sheet's emergency row, whose listener is set in sethelpList.
     */
    private fun emergencyCall(){
        this.callOn(911)
    }

    private fun navigateToSearchActicity() {
        val intent = Intent(this, SearchActivity::class.java)
        startActivity(intent)
    }


    /**
     * A null provider value counts as a failure and gets the generic message. The error observer
     * for this view model is attached in initHelpViewModel.
     */
    private fun initSurgeonViewModel() {
        surgeonViewModel = ViewModelProvider(this).get(SurgeonViewModel::class.java)
        surgeonViewModel?.provider?.observe(
            this@QuestionnairesListActivity,
            object : Observer<ProviderResponse?> {
                override fun onChanged(responseSurgeon: ProviderResponse?) {
                    hideLoadingIndicator()
                    if (responseSurgeon != null) {
                        openBottomSurgeonSheet(responseSurgeon)
                    } else {
                        val layoutQuestionnaireList: CoordinatorLayout =
                            findViewById(R.id.layout_questionnaire_list)
                        AxiaApplication.showErrorSnackbar(
                            layoutQuestionnaireList,
                            "Something went wrong"
                        )
                    }
                }
            }

        )
    }

    /**
     * Each surgeon response builds a new dialog that replaces bottomSheetDialog. The response must
     * carry a non-null provider and the layout must contain every view looked up, or the !! calls
     * throw.
     */
    @SuppressLint("InflateParams")
    private fun openBottomSurgeonSheet(responseSurgeon: ProviderResponse) {
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog!!.setContentView(layoutInflater.inflate(R.layout.bottm_sheet_surgeon, null))
        val tvName: TextView = bottomSheetDialog!!.findViewById(R.id.id_surgeon_name)!!
        tvName.text = responseSurgeon.provider!!.name
        // Without a bio, the description keeps the text from the layout.
        if (responseSurgeon.provider!!.bio != null) {
            val tvDescription: TextView =
                bottomSheetDialog!!.findViewById(R.id.id_surgeon_description)!!
            tvDescription.text = responseSurgeon.provider!!.bio
        }
        val tvDesg: TextView = bottomSheetDialog!!.findViewById(R.id.id_surgeon_desg)!!
        tvDesg.text = responseSurgeon.provider!!.title

        val tvClose: TextView = bottomSheetDialog!!.findViewById(R.id.id_surgeon_close)!!
        tvClose.setOnClickListener(this)

        val imgProfilePic: CircleImageView =
            bottomSheetDialog!!.findViewById(R.id.id_surgeon_image)!!
        // Loads the picture asynchronously, showing a placeholder until it arrives. Both callbacks
        // hide the overlay the observer already hid, so the overlay stays hidden whatever the load
        // result.
        Picasso.get()
            .load(responseSurgeon.provider!!.picture)
            .placeholder(R.drawable.ic_profile_dummy)
            .into(
                imgProfilePic,
                object : Callback {
                    override fun onSuccess() {
                        hideLoadingIndicator()
                    }

                    override fun onError(e: Exception?) {
                        hideLoadingIndicator()
                    }
                })

        bottomSheetDialog!!.show()
    }

    /**
     * A help response with a null partnerList only hides the overlay and opens nothing.
     */
    private fun initHelpViewModel() {
        helpViewModel = ViewModelProvider(this).get(HelpViewModel::class.java)
        helpViewModel?.providerResponse?.observe(
            this@QuestionnairesListActivity,
            object : Observer<HelpResponse?> {
                override fun onChanged(t: HelpResponse?) {
                    if (t != null) {
                        hideLoadingIndicator()
                        if (t.partnerList != null) {
                            sethelpList(t.partnerList!!)
                        }
                    } else {
                        hideLoadingIndicator()
                        val layoutQuestionnaireList: CoordinatorLayout =
                            findViewById(R.id.layout_questionnaire_list)
                        AxiaApplication.showErrorSnackbar(
                            layoutQuestionnaireList,
                            "Something went wrong"
                        )
                    }
                }
            }

        )
        // Registered here rather than in initSurgeonViewModel, so it depends on surgeonViewModel
        // already being set.
        surgeonViewModel?.providerErrorResponse?.observe(
            this@QuestionnairesListActivity,
            object : Observer<ErrorResponse?> {
                override fun onChanged(t: ErrorResponse?) {
                    hideLoadingIndicator()
                    if (t?.errorMessage != null) {
                        val layoutQuestionnaireList: CoordinatorLayout =
                            findViewById(R.id.layout_questionnaire_list)
                        AxiaApplication.showErrorSnackbar(
                            layoutQuestionnaireList,
                            t.errorMessage!!
                        )
                    }
                    if (t?.statusCode == AppConst.FORBIDDEN || t?.statusCode == AppConst.UNAUTHORIZED) {
                        navigateToSignInActivityUnAuth()
                    }
                }
            }
        )
        // The help request's errors are handled the same way, so its indicator is hidden too.
        helpViewModel?.providerErrorResponse?.observe(this@QuestionnairesListActivity, Observer<ErrorResponse?> {
            hideLoadingIndicator()
            if (it?.errorMessage != null) AxiaApplication.showErrorSnackbar(findViewById(R.id.layout_questionnaire_list), it.errorMessage!!)
            if (it?.statusCode == AppConst.FORBIDDEN || it?.statusCode == AppConst.UNAUTHORIZED) navigateToSignInActivityUnAuth()
        })
    }

    /**
     * This dialog is local and not stored, so only the user can dismiss it. partnerList is cast to
     * ArrayList, so the response must hold an ArrayList at runtime or the cast throws.
     */
    private fun sethelpList(partnerList: List<Partner>) {
        val bottomSheetHelpDialog = BottomSheetDialog(this@QuestionnairesListActivity)
        bottomSheetHelpDialog.setContentView(
            layoutInflater.inflate(
                R.layout.bottm_sheet_help,
                null
            )
        )
        val layoutManager = LinearLayoutManager(this@QuestionnairesListActivity)
        val recyclerView =
            bottomSheetHelpDialog.findViewById<RecyclerView>(R.id.bottom_sheet_recycler)!!
        recyclerView.layoutManager = layoutManager
        val adapter: BottomSheetAdapter = BottomSheetAdapter(
            WeakReference(this@QuestionnairesListActivity),
            partnerList as ArrayList<Partner>,
            this
        )
        recyclerView.adapter = adapter
        val tvEmergency: TextView = bottomSheetHelpDialog.findViewById(R.id.id_help_name)!!
        tvEmergency.text = "Emergenecy :  Call 911"

        val layoutEmergency: RelativeLayout =
            bottomSheetHelpDialog.findViewById(R.id.id_emergency_layout)!!
        // Clicks on the emergency row go to onClick, which routes them to emergencyCall. Partner
        // rows reach onBottomSheetItemClicked through the adapter's listener.
        layoutEmergency.setOnClickListener(this)

        bottomSheetHelpDialog.show()
    }

    /**
     * Passes the partner's phone value as it is to callPartnerNo.
     */
    override fun onBottomSheetItemClicked(partner: Partner) {
        callPartnerNo(partner.phone)
    }

}
