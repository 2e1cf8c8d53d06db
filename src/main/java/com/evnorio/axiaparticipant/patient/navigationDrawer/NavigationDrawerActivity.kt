/*
 * Shows a patient's home screen inside a side drawer: a list of open questionnaires, a to-do list
 * and a completed-tasks list that can be collapsed. One task fetch fills all three lists. Its
 * observer in initViewModel splits the response into three ArrayLists that were handed to the
 * adapters in onCreate. Tapping a task sends a mark-done or mark-unread request through
 * TasksViewModel and records the row in fields, and the matching response observer moves that row
 * between tasksList and completedTasksList. Pull-to-refresh and every return from an article or
 * video screen clear the lists and fetch again. Drawer entries load help or surgeon data through
 * their own view models into bottom sheets, or open other screens.
 */
package com.evnorio.axiaparticipant.patient.navigationDrawer

import android.app.Dialog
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
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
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
import com.evnorio.axiaparticipant.data.pojo.help.Partner
import com.evnorio.axiaparticipant.data.pojo.surgeon.ProviderResponse
import com.evnorio.axiaparticipant.data.pojo.tasks.Questionnaire
import com.evnorio.axiaparticipant.data.pojo.tasks.Target_
import com.evnorio.axiaparticipant.data.pojo.tasks.ToDoList
import com.evnorio.axiaparticipant.notification.NotificationAlertActivity
import com.evnorio.axiaparticipant.partner.videoActivity.VideoActivity
import com.evnorio.axiaparticipant.patient.erasResources.ErasActivity
import com.evnorio.axiaparticipant.patient.profile.ProfileActivity
import com.evnorio.axiaparticipant.patient.questionnaires.QuestionnairesActivity
import com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing.QuestionnaireClickListener
import com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing.QuestionnairesListActivity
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
import java.util.Locale

/**
 * Acts as its own listener for drawer menus, task rows, drawer list rows, view clicks, help-sheet
 * rows, pull-to-refresh and questionnaire rows, so each callback below is reached through one of
 * these interfaces.
 */
class NavigationDrawerActivity : BaseActivity(),
    NavigationView.OnNavigationItemSelectedListener, TaskAdapterListener,
    MyOnClickListener, View.OnClickListener,
    BottomSheetClickListener, SwipeRefreshLayout.OnRefreshListener,
    QuestionnaireClickListener {

    /**
     * Set in initToolbar and read by setActionBarToggle, so initToolbar must run first.
     */
    private var toolbar: Toolbar? = null
    /**
     * The drawer container. The scale and elevation for its start drawer are set in onCreate, and
     * Back and drawer clicks close it.
     */
    private var advanceDrawerLayout: AdvanceDrawerLayout? = null
    /**
     * Null until onResume first runs; it is rebuilt on each resume and each refresh, and every
     * reader goes through a safe call.
     */
    var sessionManager: SessionManager? = null
    private var actionBarDrawerToggle: ActionBarDrawerToggle? = null
    private var navigationViewTop: NavigationView? = null
    private var navigationViewBottom: NavigationView? = null
    /**
     * Source of the task list and of the mark-done and mark-unread responses, all observed in
     * initViewModel.
     */
    private var tasksViewModel: TasksViewModel? = null
    private var surgeonViewModel: SurgeonViewModel? = null
    /**
     * Holds the surgeon sheet only. The close and cancel branches in onClick dismiss whatever this
     * field holds.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * These three lists are passed once to their adapters in onCreate. They are changed in place
     * with add, removeAt and clear and never reassigned, so the adapters keep working on the same
     * instances.
     */
    private var questionnaireList = ArrayList<Questionnaire>()
    private var tasksList = ArrayList<ToDoList>()
    private var completedTasksList = ArrayList<ToDoList>()
    private var helpViewModel: HelpViewModel? = null
    private var adapterQuestionnaires: AdapterQuestionnaires? = null
    private var adapterTasks: AdapterTasks? = null
    private var adapterCompletedTasks: AdapterCompletedTasks? = null
    private var notificationBottomSheetDialog: BottomSheetDialog? = null
    /**
     * Target id from a notification intent, also sent as the questionnaire id when btn_open is
     * clicked.
     */
    var targetId: String? = null
    /**
     * The row to put back at the top of tasksList once the mark-unread response arrives.
     */
    private var readTaskObject: ToDoList? = null
    /**
     * State for a pending mark-as-unread request, read back by updateCompletedTaskArrayList when
     * the response arrives. A second tap before then overwrites it, and a refresh drops it.
     */
    private var readTaskPosition: Int? = null
    /**
     * State for a pending mark-as-done request, read back by setNewArrayListAdapters. The position
     * must still match the index in tasksList when the response arrives, so a refresh, which
     * rebuilds the lists, drops it.
     */
    private var position: Int? = null
    /**
     * The row to put at the top of completedTasksList once the mark-done response arrives; set
     * together with position.
     */
    private var task: ToDoList? = null
    /**
     * Stays 0, and onActivityResult refreshes without checking it.
     */
    var contentRequestCode: Int = 0

    /**
     * Order matters: observers are registered and adapters bound to the lists before
     * fetchTaskApiCall, so the first response has views and lists to fill.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation_drawer)
        // Records this screen as the active one in the application object, by its local class
        // name.
        AxiaApplication.setActiveActivity(localClassName)
        initViewModel()
        initSurgeonViewModel()
        initHelpViewModel()
        initViews()
        initToolbar()
        setActionBarToggle()
        setOnNavigationItemSelectedListener()
        initQuestionnaireRecycler()
        initTasksRecycler()
        initCompletedTasksRecycler()
        initQuestionnaireAdapter()
        initTasksAdapter()
        initCompletedTaskAdapter()
        setClickListeners()
        initPullToRefresh()
        // Scale 0.9 and elevation 20 apply to the content view beside the start drawer of the
        // drawer library layout.
        advanceDrawerLayout?.setViewScale(Gravity.START, 0.9f)
        advanceDrawerLayout?.setViewElevation(Gravity.START, 20f)
        fetchTaskApiCall()
        // When started from a notification, the task fetch still runs, and
        // NotificationAlertActivity is opened on top with the notification's target id.
        if (intent.getBooleanExtra("notificationFlow", false)) {
            targetId = intent.getStringExtra("targetIdNotificationFlow")
            openBottomNotificationSheet(targetId)
        }
    }

    /**
     * Reads the group text and user stage from a fresh SessionManager on every resume, then
     * rebuilds the drawer header text and drawer list from them.
     */
    override fun onResume() {
        super.onResume()
        sessionManager = SessionManager(WeakReference(this))
        val navHeader = findViewById<NavigationView>(R.id.nav_view_top).getHeaderView(0)
        navHeader.findViewById<TextView>(R.id.id_group_text)
            .apply {
                text = AxiaApplication.getFirstLetterUpperCase(
                    sessionManager?.groupText!!
                )
            }
        // Also sets the stage label on the main screen through setPaitentStage.
        initNavDrawerAdapter(sessionManager?.userStage)
    }

    /**
     * Online, it shows the spinner, makes the content visible and starts the fetch. Offline, it
     * shows the no-data text instead of the scroll view plus an internet snackbar, without a
     * spinner.
     */
    private fun fetchTaskApiCall() {
        if (NetworkReachability.isNetworkAvailable(this)) {
            showLoadingIndicator()
            hideNoDateScreen()
            tasksViewModel?.fetchTask()
        } else {
            findViewById<NestedScrollView>(R.id.scroll_view).visibility = View.GONE
            findViewById<TextView>(R.id.id_nodata_layout).visibility = View.VISIBLE
            NetworkReachability.showInternetSnackbar(
                findViewById(R.id.coordinator_layout), this
            )
        }
    }

    private fun initPullToRefresh() {
        findViewById<SwipeRefreshLayout>(R.id.itemsswipetorefresh)
            .setOnRefreshListener(this)
    }

    private fun setClickListeners() {
        findViewById<TextView>(R.id.tv_completed_tasks)
            .setOnClickListener(this)
        findViewById<ImageView>(R.id.img_search)
            .setOnClickListener(this)
    }

    private fun initHelpViewModel() {
        helpViewModel = ViewModelProvider(this).get(HelpViewModel::class.java)
        // A null response hides the loading indicator and shows a generic error. A response with
        // no partner list shows no sheet.
        helpViewModel?.providerResponse?.observe(this, { t ->
            if (t != null) {
                hideLoadingIndicator()
                t.partnerList?.let { sethelpList(it) }
            } else {
                hideLoadingIndicator()
                AxiaApplication.showErrorSnackbar(
                    findViewById(R.id.coordinator_layout),
                    "Something went wrong"
                )
            }
        })
    }

    /**
     * Builds a new help sheet on every help response. It is a local variable and is not stored in
     * the bottomSheetDialog field.
     */
    private fun sethelpList(partners: List<Partner>) {
        val bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setContentView(layoutInflater.inflate(R.layout.bottm_sheet_help, null))
        val layoutManager = LinearLayoutManager(this)

        val dialog: Dialog = bottomSheetDialog
        val recycler = dialog.findViewById<RecyclerView>(R.id.bottom_sheet_recycler)
        recycler.layoutManager = layoutManager
        // The cast requires the partner list to be an ArrayList at runtime, or it throws.
        val adapter = BottomSheetAdapter(
            WeakReference(this),
            partners as ArrayList<Partner>,
            this
        )
        dialog.findViewById<RecyclerView>(R.id.bottom_sheet_recycler).adapter = adapter

        dialog.findViewById<TextView>(R.id.id_help_name).text = "Emergenecy :  Call 911"
        // A click on the emergency row reaches onClick and then emergencyCall.
        dialog.findViewById<RelativeLayout>(R.id.id_emergency_layout).setOnClickListener(this)
        bottomSheetDialog.show()
    }

    /**
     * Observes two streams: a provider result, which opens the surgeon sheet, and an error result.
     * Both hide the spinner first.
     */
    private fun initSurgeonViewModel() {
        surgeonViewModel = ViewModelProvider(this).get(
            SurgeonViewModel::class.java
        )
        surgeonViewModel?.provider?.observe(this, Observer { t ->
            hideLoadingIndicator()
            if (t != null)
                openBottomSurgeonSheet(t)
            else {
                AxiaApplication.showErrorSnackbar(
                    findViewById(R.id.coordinator_layout),
                    "Something went wrong"
                )
            }
        })

        surgeonViewModel?.providerErrorResponse?.observe(this, Observer { t ->
            hideLoadingIndicator()
            t?.errorMessage?.let {
                AxiaApplication.showErrorSnackbar(
                    findViewById(R.id.coordinator_layout), it
                )
            }
            // A forbidden or unauthorized status sends the user to sign-in, after any error
            // message is shown.
            if (t?.statusCode == AppConst.FORBIDDEN || t?.statusCode == AppConst.UNAUTHORIZED) {
                navigateToSignInActivityUnAuth()
            }
        })
    }

    /**
     * The numeric ids 1 to 3 given here are the ones onDrawerItemClicked switches on, so changing
     * one requires changing the other. A stage "pre-op" shows as "STAGE: PRE-OP". A null stage
     * gives "STAGE: null" here and "Stage: null" on the main screen.
     */
    private fun initNavDrawerAdapter(userStage: String?) {
        val navList = ArrayList<NavItem>()
        navList.add(NavItem(1, "My Tasks", "STAGE: ${userStage?.uppercase(Locale.getDefault())}", R.drawable.nav_icon_task))
        navList.add(NavItem(2, "ERAS Resources", "", R.drawable.nav_icon_resources))
        navList.add(NavItem(3, "Questionnaires", "", R.drawable.nav_icon_questionnaire))

        val adapter = DrawerListAdapter(this, navList, this)
        findViewById<ListView>(R.id.lst_menu_items).adapter = adapter
        setPaitentStage(userStage)
    }

    private fun initViewModel() {
        tasksViewModel = ViewModelProvider(this).get(
            TasksViewModel::class.java
        )
        // A non-null response rebuilds the drawer list, sets section visibility from the raw
        // counts, appends the filtered rows, then corrects visibility using the filtered
        // questionnaire count.
        tasksViewModel?.taskResponse?.observe(this, Observer { t ->
            hideLoadingIndicator()
            if (t != null) {
                initNavDrawerAdapter(sessionManager?.userStage)

                // Both lists empty in the raw response means the no-data text is shown instead of
                // the scroll view.
                if (t.questionnaires!!.size == 0
                    && t.toDoList!!.size == 0
                ) {
                    findViewById<NestedScrollView>(R.id.scroll_view).visibility = View.GONE
                    findViewById<TextView>(R.id.id_nodata_layout).visibility = View.VISIBLE
                } else {
                    hideNoDateScreen()
                    if (t.questionnaires!!.size != 0)
                        findViewById<LinearLayout>(R.id.layout_questionnaires).visibility =
                            View.VISIBLE
                    else
                        findViewById<LinearLayout>(R.id.layout_questionnaires).visibility =
                            View.GONE

                    if (t.toDoList!!.size != 0)
                        findViewById<LinearLayout>(R.id.layout_to_do_list).visibility = View.VISIBLE
                    else
                        findViewById<LinearLayout>(R.id.layout_to_do_list).visibility = View.GONE
                }

                // Appends rows; the lists must already be empty, which onRefresh guarantees before
                // a re-fetch.
                t.questionnaires?.let { setQuestionnaireList(it) }
                t.toDoList?.let { setTaskList(it) }

                // Rechecked after filtering. For example, two questionnaires that are both fully
                // attempted first show the section and then hide it, because none remain listed.
                if (questionnaireList.size > 0)
                    findViewById<LinearLayout>(R.id.layout_questionnaires).visibility =
                        View.VISIBLE
                else
                    findViewById<LinearLayout>(R.id.layout_questionnaires).visibility =
                        View.GONE
                // Uses the filtered questionnaire count but the raw to-do count.
                if (questionnaireList.size == 0 && t.toDoList?.size == 0)
                    findViewById<TextView>(R.id.id_nodata_layout).visibility = View.VISIBLE
                else
                    findViewById<TextView>(R.id.id_nodata_layout).visibility = View.GONE
            } else {
                AxiaApplication.showErrorSnackbar(
                    findViewById(R.id.coordinator_layout),
                    "Something went wrong"
                )
            }
        })

        tasksViewModel?.taskErrorResponse?.observe(this, Observer { t ->
            hideLoadingIndicator()
            t?.errorMessage?.let {
                AxiaApplication.showErrorSnackbar(
                    findViewById(R.id.coordinator_layout),
                    it
                )
            }
            if (t?.statusCode == AppConst.FORBIDDEN
                || t?.statusCode == AppConst.UNAUTHORIZED
            ) {
                navigateToSignInActivityUnAuth()
            }
        })

        // A mark-done success moves the recorded row. A null body leaves the lists unchanged and
        // shows an error.
        tasksViewModel?.responseOk?.observe(this, Observer { t ->
            hideLoadingIndicator()
            if (t != null) {
                setNewArrayListAdapters()
            } else {
                AxiaApplication.showErrorSnackbar(
                    findViewById(R.id.coordinator_layout),
                    "Something went wrong"
                )
            }
        })

        // A mark-unread success moves the recorded row back to the to-do list.
        tasksViewModel?.responseUnReadOk?.observe(this, Observer { t ->
            hideLoadingIndicator()
            if (t != null) {
                updateCompletedTaskArrayList()
            } else {
                AxiaApplication.showErrorSnackbar(
                    findViewById(R.id.coordinator_layout),
                    "Something went wrong"
                )
            }
        })
    }

    private fun updateCompletedTaskArrayList() {
        // Runs only after a mark-unread tap has been recorded and no refresh has dropped it. The
        // position is not cleared afterwards.
        if (null != readTaskPosition) {
            completedTasksList.removeAt(readTaskPosition!!)
            adapterCompletedTasks?.notifyDataSetChanged()
            // Inserted at index 0, so the reopened task heads the to-do list.
            tasksList.add(0, readTaskObject!!)
            adapterTasks?.notifyDataSetChanged()
            // The show/hide toggle is visible only while completed tasks exist.
            if (completedTasksList.size > 0)
                findViewById<TextView>(R.id.tv_completed_tasks).visibility = View.VISIBLE
            else
                findViewById<TextView>(R.id.tv_completed_tasks).visibility = View.GONE
        }
    }

    /**
     * Opens NotificationAlertActivity with the target id instead of showing a sheet here.
     */
    private fun openBottomNotificationSheet(targetId: String?) {
        System.out.println("opening NotificationAlertActivityfromavi")
        val intent = Intent(this, NotificationAlertActivity::class.java)
        intent.putExtra("targetIdNotificationFlow", targetId)
        startActivity(intent)
    }

    private fun hideNoDateScreen() {
        findViewById<NestedScrollView>(R.id.scroll_view).visibility = View.VISIBLE
        findViewById<TextView>(R.id.id_nodata_layout).visibility = View.GONE
    }

    private fun setPaitentStage(userStage: String?) {
        findViewById<TextView>(R.id.tv_stage).text = "Stage: $userStage"
    }

    /**
     * Example: tasksList [A, B, C] with position 1 becomes [A, C], and B is placed first in
     * completedTasksList.
     */
    private fun setNewArrayListAdapters() {
        // Moves the task at the recorded position to the top of the completed list. Nothing moves
        // when no mark-done tap was recorded or a refresh has since dropped it: the refreshed lists
        // come from the server.
        val position = position ?: return
        tasksList.removeAt(position)
        adapterTasks?.notifyDataSetChanged()
        completedTasksList.add(0, task!!)
        adapterCompletedTasks?.notifyDataSetChanged()
        if (completedTasksList.size > 0)
            findViewById<TextView>(R.id.tv_completed_tasks).visibility = View.VISIBLE
        else
            findViewById<TextView>(R.id.tv_completed_tasks).visibility = View.GONE
    }

    /**
     * Rows with isRead true go to the completed list and the rest to the to-do list. For example,
     * [A read, B unread] gives completed [A] and tasks [B]. An empty input leaves the lists,
     * adapters and toggle untouched.
     */
    private fun setTaskList(toDoList: List<ToDoList>) {
        if (toDoList.isNotEmpty()) {
            for (i in toDoList.indices) {
                if (toDoList[i].isRead!!)
                    completedTasksList.add(toDoList[i])
                else
                    tasksList.add(toDoList[i])
            }
            adapterCompletedTasks?.notifyDataSetChanged()
            adapterTasks?.notifyDataSetChanged()
            if (completedTasksList.size == 0) {
                findViewById<TextView>(R.id.tv_completed_tasks).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tv_completed_tasks).visibility =
                    View.VISIBLE
            }
        }
    }

    /**
     * Progress 3 of 5 is listed and 5 of 5 is not. A questionnaire with no progress compares null
     * to null, which counts as equal, so it is not listed.
     */
    private fun setQuestionnaireList(questionnaires: List<Questionnaire>) {
        if (questionnaires.isNotEmpty()) {
            // Only questionnaires that are not fully answered yet are listed
            for (questionnaire in questionnaires) {
                if (questionnaire.progress?.attempted != questionnaire.progress?.total) {
                    questionnaireList.add(questionnaire)
                }
            }
            adapterQuestionnaires?.notifyDataSetChanged()
        }
    }

    private fun initViews() {
        advanceDrawerLayout = findViewById(R.id.advanced_navigation_drawer_layout)
        navigationViewTop = findViewById(R.id.nav_view_top)
        navigationViewBottom = findViewById(R.id.nav_view_bottom)
    }

    private fun initToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Clears the title so the toolbar shows no title text.
        supportActionBar?.title = null
    }

    /**
     * Needs the drawer layout and toolbar set first. syncState makes the hamburger icon match the
     * drawer's current open or closed state.
     */
    private fun setActionBarToggle() {
        actionBarDrawerToggle = ActionBarDrawerToggle(
            this,
            advanceDrawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        // Makes the hamburger/arrow icon white.
        actionBarDrawerToggle!!.drawerArrowDrawable.color =
            this.getColor(R.color.white)

        advanceDrawerLayout?.addDrawerListener(actionBarDrawerToggle!!)
        actionBarDrawerToggle!!.syncState()
    }

    private fun setOnNavigationItemSelectedListener() {
        navigationViewTop?.setNavigationItemSelectedListener(this)
        navigationViewBottom?.setNavigationItemSelectedListener(this)
    }

    private fun initQuestionnaireRecycler() {
        findViewById<RecyclerView>(R.id.recycler_questionnaires).layoutManager = LinearLayoutManager(this)
    }

    private fun initTasksRecycler() {
        findViewById<RecyclerView>(R.id.recycler_tasks).layoutManager =
            LinearLayoutManager(this)
    }

    private fun initCompletedTasksRecycler() {
        findViewById<RecyclerView>(R.id.recycler_completed_tasks).layoutManager =
            LinearLayoutManager(this)
    }

    private fun initQuestionnaireAdapter() {
        adapterQuestionnaires = AdapterQuestionnaires(
            WeakReference(this),
            questionnaireList, this
        )
        findViewById<RecyclerView>(R.id.recycler_questionnaires).adapter = adapterQuestionnaires
    }

    private fun initTasksAdapter() {
        adapterTasks = AdapterTasks(
            WeakReference(this),
            tasksList, this
        )
        findViewById<RecyclerView>(R.id.recycler_tasks).adapter = adapterTasks
    }

    private fun initCompletedTaskAdapter() {
        adapterCompletedTasks = AdapterCompletedTasks(
            WeakReference(this),
            completedTasksList, this
        )
        findViewById<RecyclerView>(R.id.recycler_completed_tasks).adapter = adapterCompletedTasks
    }

    /**
     * Back closes an open start drawer first, and only leaves the screen when the drawer is
     * already closed.
     */
    override fun onBackPressed() {
        if (advanceDrawerLayout?.isDrawerOpen(Gravity.START) == true) advanceDrawerLayout?.closeDrawer(
            Gravity.START
        ) else super.onBackPressed()
    }

    /**
     * Returning true marks the item as handled; any other menu id returns false and is left
     * unhandled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.nav_meet_your_surgeon -> {
                advanceDrawerLayout?.closeDrawers()
                apiCallSurgeon()
            }
            R.id.nav_help -> {
                advanceDrawerLayout?.closeDrawers()
                apiCallHelp()
            }
            R.id.nav_my_profile -> {
                advanceDrawerLayout?.closeDrawer(Gravity.START)
                navigateToProfileActivity()
            }
            else -> return false
        }
        return true
    }

    /**
     * The help observer hides the spinner shown here and builds the sheet.
     */
    private fun apiCallHelp() {
        if (NetworkReachability.isNetworkAvailable(this)) {
            showLoadingIndicator()
            helpViewModel?.fetchHelp()
        } else {
            NetworkReachability.showInternetSnackbar(
                findViewById(R.id.coordinator_layout), this
            )
        }
    }

    /**
     * The surgeon observer hides the spinner shown here and opens the sheet.
     */
    private fun apiCallSurgeon() {
        if (NetworkReachability.isNetworkAvailable(this)) {
            showLoadingIndicator()
            surgeonViewModel?.fetchSurgeon()
        } else {
            NetworkReachability.showInternetSnackbar(
                findViewById(R.id.coordinator_layout), this
            )
        }
    }

    /**
     * Creates a new sheet on each call and replaces the field, so later dismiss calls act on the
     * newest sheet.
     */
    private fun openBottomSurgeonSheet(t: ProviderResponse) {
        bottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
        bottomSheetDialog!!.setContentView(R.layout.bottm_sheet_surgeon)
        bottomSheetDialog!!.findViewById<TextView>(R.id.id_surgeon_name)?.text =
            t.provider!!.name
        // When bio is null, the description keeps the text set in the layout.
        if (t.provider!!.bio != null)
            bottomSheetDialog!!.findViewById<TextView>(R.id.id_surgeon_description)?.text =
                t.provider!!.bio
        bottomSheetDialog!!.findViewById<TextView>(R.id.id_surgeon_desg)?.text =
            t.provider!!.title
        bottomSheetDialog!!.findViewById<TextView>(R.id.id_surgeon_close)?.setOnClickListener(this)

        // The spinner is hidden again when the image loads or fails; the observer has already
        // hidden it once.
        Picasso.get().load(t.provider!!.picture)
            .placeholder(R.drawable.ic_profile_dummy)
            .into(
                bottomSheetDialog!!.findViewById<CircleImageView>(R.id.id_surgeon_image),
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

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity in the back
     * stack instead of stacking a new one.
     */
    private fun navigateToQuestionnairesActivity() {
        val intent = Intent(this, QuestionnairesListActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    private fun navigateToProfileActivity() {
        val intent = Intent(this, ProfileActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    /**
     * Records the row only when online. The response observer reads position and task later, so
     * they must describe the tapped row in tasksList.
     */
    override fun toDoClicked(taskId: String, taskPosition: Int, task: ToDoList) {
        if (NetworkReachability.isNetworkAvailable(this)) {
            showLoadingIndicator()
            tasksViewModel?.markTaskDoneApi(taskId)
            this.position = taskPosition
            this.task = task
            // Shows the completed-tasks toggle before the server confirms the change.
            findViewById<TextView>(R.id.tv_completed_tasks).visibility = View.VISIBLE
        } else {
            NetworkReachability.showInternetSnackbar(
                findViewById(R.id.coordinator_layout), this
            )
        }
    }

    /**
     * The row is recorded only when the request is sent; when offline, nothing changes.
     */
    override fun onReadTaskClicked(taskId: String, taskPosition: Int, task: ToDoList) {
        if (NetworkReachability.isNetworkAvailable(this)) {
            showLoadingIndicator()
            tasksViewModel?.markTaskUnRead(taskId)
            readTaskPosition = taskPosition
            readTaskObject = task
        } else {
            NetworkReachability.showInternetSnackbar(
                findViewById(R.id.coordinator_layout), this
            )
        }
    }

    /**
     * Only the exact type "article" opens ArticleActivity. Any other value, including a null type,
     * opens VideoActivity.
     */
    override fun toDoContentClicked(target: Target_, taskId: String, taskPosition: Int, task: ToDoList) {
        if (NetworkReachability.isNetworkAvailable(this)) {
            var intent : Intent? = null
            if (target.type.equals("article"))
                intent = Intent(this, ArticleActivity::class.java)
            else
                intent = Intent(this, VideoActivity::class.java)
            intent.putExtra("restargetId", taskId)
            intent.putExtra("resObjId", target.id)
            startActivityForResult(intent,contentRequestCode)
        } else {
            NetworkReachability.showInternetSnackbar(
                findViewById(R.id.coordinator_layout), this
            )
        }
    }

    /**
     * Any return from a started activity, whatever the request or result code, triggers a full
     * refresh.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        onRefresh()
    }

    /**
     * Item 1 is this task screen, so it only closes the drawer.
     */
    override fun onDrawerItemClicked(drawerItemId: Int) {
        when (drawerItemId) {
            1 -> {
                advanceDrawerLayout?.closeDrawer(Gravity.START)
            }
            2 -> {
                advanceDrawerLayout?.closeDrawer(Gravity.START)
                val intent = Intent(this, ErasActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
            3 -> {
                advanceDrawerLayout?.closeDrawer(Gravity.START)
                navigateToQuestionnairesActivity()
            }
        }
    }

    /**
     * Dispatches clicks from the toolbar search icon, the completed-tasks toggle and the
     * bottom-sheet views.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.id_surgeon_close -> {
                bottomSheetDialog?.dismiss()
            }

            R.id.btn_cancel -> {
                bottomSheetDialog?.dismiss()
            }
            R.id.btn_open -> {
                navigateToQuestionnairesNotificationActivity()
            }

            R.id.img_search->{
                navigateToSearchActivity()
            }

            R.id.tv_completed_tasks->{
                hideCompletedTask()
            }

            R.id.id_emergency_layout->{
                emergencyCall()
            }
        }
    }

    /**
     * Dismisses the field's sheet and opens the questionnaire named by the notification target id.
     */
    private fun navigateToQuestionnairesNotificationActivity() {
        bottomSheetDialog?.dismiss()
        val intent = Intent(this, QuestionnairesActivity::class.java)
        intent.putExtra("questionnaireId", targetId)
        startActivity(intent)
    }

    private fun navigateToSearchActivity() {
        val intent = Intent(this, SearchActivity::class.java)
        startActivity(intent)
    }

    /**
     * The toggle label names the next action: "Show" while the list is hidden, "Hide" while it is
     * visible.
     */
    private fun hideCompletedTask() {
        if (findViewById<RecyclerView>(R.id.recycler_completed_tasks).visibility == View.VISIBLE) {
            findViewById<RecyclerView>(R.id.recycler_completed_tasks).visibility = View.GONE
            findViewById<TextView>(R.id.tv_completed_tasks).text = "Show Completed Task"
        } else {
            findViewById<RecyclerView>(R.id.recycler_completed_tasks).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_completed_tasks).text = "Hide Completed Task"
        }
    }

    /**
     * Dials the number shown on the help sheet's emergency row through callOn.
     */
    private fun emergencyCall() {
        callOn(911)
    }

    /**
     * Calls the phone number of the partner tapped in the help sheet.
     */
    override fun onBottomSheetItemClicked(partner: Partner) {
        callPartnerNo(partner.phone)
    }

    /**
     * These helpers are public and toggle one overlay, so overlapping requests share one indicator
     * and the first response to arrive hides it.
     */
    fun showLoadingIndicator() {
        findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.VISIBLE
    }

    fun hideLoadingIndicator() {
        findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.GONE
    }

    override fun onRefresh() {
        // The lists are cleared before the fetch because the response handlers append to them. A
        // pending mark-done or unread answer then has no row to move.
        position = null
        readTaskPosition = null
        questionnaireList.clear()
        tasksList.clear()
        completedTasksList.clear()
        fetchTaskApiCall()
        // Notifying right after clearing removes stale rows at once, before the new response
        // arrives.
        adapterQuestionnaires?.notifyDataSetChanged()
        adapterTasks?.notifyDataSetChanged()
        adapterCompletedTasks?.notifyDataSetChanged()

        // Repeats the header and drawer refresh from onResume so session values are re-read on
        // each pull.
        sessionManager = SessionManager(WeakReference(this))
        val navHeader = findViewById<NavigationView>(R.id.nav_view_top).getHeaderView(0)
        navHeader.findViewById<TextView>(R.id.id_group_text)
            .apply {
                text = AxiaApplication.getFirstLetterUpperCase(
                    sessionManager?.groupText!!
                )
            }
        initNavDrawerAdapter(sessionManager?.userStage)
        // Stops the pull spinner at once; the loading overlay covers the wait for the fetch.
        findViewById<SwipeRefreshLayout>(R.id.itemsswipetorefresh).isRefreshing = false
    }

    /**
     * Receives a questionnaire id from the list and opens that questionnaire.
     */
    override fun onQuestionnaireClicked(questionnaire: String) {
        navigateToQuestionnaireActivity(questionnaire)
    }

    private fun navigateToQuestionnaireActivity(questionnaire: String) {
        val intent = Intent(this, QuestionnairesActivity::class.java)
        intent.putExtra("questionnaireId", questionnaire)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sets a flag in the application object when this screen is destroyed.
        AxiaApplication.setNavDrawerLastActivity(true)
    }

}
