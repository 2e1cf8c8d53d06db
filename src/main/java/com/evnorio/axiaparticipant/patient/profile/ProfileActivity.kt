/*
 * Shows the participant's profile screen: name, email, address, stage, surgery date, support
 * people, and the notification and biometric switches, plus a side drawer and help and surgeon
 * bottom sheets. onCreate wires up the views, three view models and the listeners, then requests
 * the profile. Each result comes back through an observer registered in an init method, which
 * hides the loading overlay and then either fills the views or shows a snackbar. Switch taps build
 * a JSON preferences body and send it through ProfileViewModel, and the stored previous switch
 * states let an offline tap be rolled back. Swipe refresh and an updated intent clear the shared
 * support-person list before fetching again, because filling the views appends to it, while
 * forbidden or unauthorized errors send the user to sign in.
 */
package com.evnorio.axiaparticipant.patient.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricManager
import androidx.core.app.NotificationManagerCompat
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
import com.evnorio.axiaparticipant.data.pojo.help.Partner
import com.evnorio.axiaparticipant.data.pojo.patientProfile.PatientProfileResponse
import com.evnorio.axiaparticipant.data.pojo.patientProfile.SupportPerson
import com.evnorio.axiaparticipant.data.pojo.surgeon.ProviderResponse
import com.evnorio.axiaparticipant.notification.NotificationAlertActivity
import com.evnorio.axiaparticipant.patient.erasResources.ErasActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.patient.profile.profileEditActivity.ProfilePatientEditActivity
import com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing.QuestionnairesListActivity
import com.evnorio.axiaparticipant.search.SearchActivity
import com.evnorio.axiaparticipant.signUp.SignUpActivity
import com.evnorio.axiaparticipant.utils.AppConst
import com.evnorio.axiaparticipant.utils.NetworkReachability
import com.evnorio.axiaparticipant.utils.SessionManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.infideap.drawerbehavior.AdvanceDrawerLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.lang.ref.WeakReference

/**
 * Acts as its own listener for navigation menu items, view clicks, drawer-list rows, help-sheet
 * rows and swipe refresh, so each callback below dispatches on view ids or positions instead of
 * using separate listener objects.
 */
class ProfileActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener,
    View.OnClickListener, DrawerItemClickListener, BottomSheetClickListener,
    SwipeRefreshLayout.OnRefreshListener {

    private var advanceDrawerLayout: AdvanceDrawerLayout? = null
    /**
     * Assigned in setActionBarToggle; reading it before that call throws.
     */
    private lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
    private var toolbar: Toolbar? = null
    private var navigationViewTop: NavigationView? = null
    private var navigationViewBottom: NavigationView? = null
    private var navDrawerAdapter: NavDrawerAdapter? = null
    private var tvEditYourInfo: TextView? = null
    private var tvEditSupportPerson: TextView? = null
    private var tvAddSupportPerson: TextView? = null
    private var profileViewModel: ProfileViewModel? = null
    /**
     * Last response that had both a message and a participant; it stays null until one arrives and
     * is passed as an extra to the edit screen.
     */
    private var profileResponse: PatientProfileResponse? = null
    private var adapterSupportPersons: AdapterSupportPersons? = null
    /**
     * The adapter is built around this same list instance, so the screen updates by mutating it
     * and calling notifyDataSetChanged; setDataToViews appends, so every refetch path clears it
     * first.
     */
    private val supportPersonList = java.util.ArrayList<SupportPerson>()
    private var surgeonViewModel: SurgeonViewModel? = null
    var sessionManager: SessionManager? = null
    /**
     * Last push and email states the server confirmed, set when the profile loads and after a
     * successful update; an offline tap puts the switch back to these.
     */
    var notificationSwitchStatePrevious: Boolean = false
    var emailSwitchStatePrevious: Boolean = false
    /**
     * Holds only the surgeon sheet, so the close click in onClick can dismiss it; the help sheet
     * is never stored.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var helpViewModel: HelpViewModel? = null
    /**
     * Target id from a notification launch, forwarded to the alert screen.
     */
    var targetId: String? = null
    /**
     * Order matters here: sessionManager must exist before checkBioMetric stores a flag,
     * surgeonViewModel before initHelpViewModel observes its error stream, views before click
     * listeners, and the toolbar before the drawer toggle. The drawer is first built with the
     * stage saved in the session and rebuilt once the profile arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        AxiaApplication.setActiveActivity(localClassName)
        sessionManager = SessionManager(WeakReference(this))
        checkBioMetric()
        initViewModel()
        initSurgeonViewModel()
        initHelpViewModel()
        initViews()
        initSwipeRefresh()
        initToolbar()
        setActionBarToggle()
        initNavDrawerAdapter(sessionManager?.userStage)
        setOnNavigationItemSelectedListener()
        setClickListeners()
        initRecycler()
        initAdapter()
        // The drawer library applies this scale and elevation to the content while the start
        // drawer is open.
        advanceDrawerLayout?.setViewScale(GravityCompat.START, 0.9f)
        advanceDrawerLayout?.setViewElevation(GravityCompat.START, 20f)
        fetchProfile()

        // A notification launch carries notificationFlow plus a target id; the alert screen is
        // started on top at once while the profile request above is still running.
        if (intent.getBooleanExtra("notificationFlow", false)) {
            targetId = intent.getStringExtra("targetIdNotificationFlow")
            openBottomNotificationSheet(targetId)
        }

    }

    /**
     * Starts NotificationAlertActivity rather than a sheet, forwarding targetId under the same
     * extra key it was read from; a null id is passed along as is.
     */
    private fun openBottomNotificationSheet(targetId: String?) {

        System.out.println("opening NotificationAlertActivityfromjordan")
        val intent: Intent = Intent(
            this@ProfileActivity,
            NotificationAlertActivity::class.java
        ).apply {
            putExtra("targetIdNotificationFlow", targetId)

        }
        startActivity(intent)
    }

    private fun initSwipeRefresh() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_profile).setOnRefreshListener(this)
    }

    /**
     * Any failing capability stores false in the session, so a saved true cannot outlive the
     * device's ability to authenticate. Missing or unavailable hardware hides the row. No enrolled
     * biometrics keeps the row but makes the switch unclickable and turns a row tap into an
     * explanatory snackbar. Any other result, success included, keeps the stored value and makes
     * the switch clickable. canAuthenticate is asked again in each branch test.
     */
    private fun checkBioMetric() {
        if (BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {

            System.out.println("Biometric BIOMETRIC_ERROR_HW_UNAVAILABLE")
            findViewById<RelativeLayout>(R.id.layout_fingerprint_toggle).visibility = View.GONE
            sessionManager?.setBiometric(false)
        } else if (BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {

            System.out.println("Biometric BIOMETRIC_ERROR_NO_HARDWARE")
            findViewById<RelativeLayout>(R.id.layout_fingerprint_toggle).visibility = View.GONE
            sessionManager?.setBiometric(false)

        } else if (BiometricManager.from(this)
                .canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
        ) {
            sessionManager?.setBiometric(false)
            findViewById<Switch>(R.id.switch_fingerprint).isClickable = false
            findViewById<RelativeLayout>(R.id.layout_fingerprint_toggle).setOnClickListener {

                AxiaApplication.showErrorSnackbar(
                    findViewById(R.id.layout_profile_patient),
                    "Looks like your Biometrics are not enrolled in your device"
                )
            }
        } else {
            findViewById<Switch>(R.id.switch_fingerprint).isClickable = true
        }
    }

    /**
     * A null help response counts as failure; a non-null one without a partner list hides the
     * overlay and shows nothing else.
     */
    private fun initHelpViewModel() {

        helpViewModel = ViewModelProvider(this).get(HelpViewModel::class.java)
        helpViewModel?.providerResponse?.observe(this, Observer { response ->
            if (response != null) {
                hideLoadingIndicator()
                response.partnerList?.let {
                    sethelpList(it)
                }
            } else {
                hideLoadingIndicator()
                AxiaApplication.showErrorSnackbar(
                    findViewById(R.id.layout_profile_patient),
                    "Something went wrong"
                )
            }
        })
        // This observes surgeonViewModel's error stream and depends on initSurgeonViewModel having
        // run first in onCreate; with the order swapped, surgeonViewModel would still be null here
        // and nothing would be registered. A message shows a snackbar, and a forbidden or
        // unauthorized status leaves for sign-in even when there is no message.
        surgeonViewModel?.providerErrorResponse?.observe(this, Observer { errorResponse ->

            if (errorResponse?.errorMessage != null) {
                hideLoadingIndicator()
                AxiaApplication.showErrorSnackbar(
                    findViewById(R.id.layout_profile_patient),
                    errorResponse.errorMessage!!
                )
            }

            if (errorResponse?.statusCode == AppConst.FORBIDDEN || errorResponse?.statusCode == AppConst.UNAUTHORIZED) {

                navigateToSignInActivityUnAuth()

            }
        })
    }

    /**
     * Builds a fresh help sheet for each successful help response. Partner rows call back to
     * onBottomSheetItemClicked, and the emergency row routes through onClick to emergencyCall.
     */
    private fun sethelpList(partners: List<Partner>) {

        val dialog = BottomSheetDialog(this)
        val view: View = layoutInflater.inflate(R.layout.bottm_sheet_help, null)
        dialog.setContentView(view)
        val layoutManager = LinearLayoutManager(this)
        dialog.findViewById<RecyclerView>(R.id.bottom_sheet_recycler)
            ?.setLayoutManager(layoutManager)
        val adapter = BottomSheetAdapter(
            WeakReference(this),
            partners as ArrayList<Partner>,
            this
        )
        dialog.findViewById<RecyclerView>(R.id.bottom_sheet_recycler)?.setAdapter(adapter)
        dialog.findViewById<TextView>(R.id.id_help_name)?.setText("Emergenecy :  Call 911")
        dialog.findViewById<RelativeLayout>(R.id.id_emergency_layout)?.setOnClickListener(this)
        dialog.show()
    }

    private fun initSurgeonViewModel() {

        surgeonViewModel = ViewModelProvider(this).get(SurgeonViewModel::class.java)
        // The overlay is hidden before the null check, so both the sheet and the failure snackbar
        // end the loading state.
        surgeonViewModel?.provider?.observe(this, Observer { response ->
            hideLoadingIndicator()
            if (response != null) {

                openBottomSurgeonSheet(response)
            } else {

                AxiaApplication.showErrorSnackbar(
                    findViewById(R.id.layout_profile_patient),
                    "Something went wrong"
                )
            }
        })
    }

    /**
     * Requires a non-null provider. bio is set only when present, otherwise the layout's own text
     * stays. bottomSheetDialog is replaced on each call, so the close button always dismisses the
     * newest sheet.
     */
    private fun openBottomSurgeonSheet(t: ProviderResponse) {

        bottomSheetDialog = BottomSheetDialog(this)
        val view: View = layoutInflater.inflate(R.layout.bottm_sheet_surgeon, null)

        bottomSheetDialog!!.setContentView(view)
        bottomSheetDialog!!.findViewById<TextView>(R.id.id_surgeon_name)?.setText(t.provider!!.name)
        if (t.provider!!.bio != null) {
            bottomSheetDialog!!.findViewById<TextView>(R.id.id_surgeon_description)
                ?.setText(t.provider!!.bio)
        }
        bottomSheetDialog!!.findViewById<TextView>(R.id.id_surgeon_desg)
            ?.setText(t.provider!!.title)
        bottomSheetDialog!!.findViewById<TextView>(R.id.id_surgeon_close)?.setOnClickListener(this)

        // Picasso shows the placeholder until the picture loads; success and failure both hide the
        // overlay.
        Picasso.get().load(t.provider!!.picture).placeholder(R.drawable.ic_profile_dummy)
            .into(bottomSheetDialog!!.findViewById<CircleImageView>(R.id.id_surgeon_image),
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

    private fun initViewModel() {
        //model initiation
        profileViewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)
        profileViewModel?.profileFetchSuccess?.observe(this, Observer {
            hideLoadingIndicator()
            // A response counts only if it has both a message and a participant; anything else,
            // such as the null of a failed request, shows a generic error.
            if (it?.message != null && it.participant != null) {
                profileResponse = it
                setDataToViews(it)
            } else {
                AxiaApplication.showErrorSnackbar(findViewById(R.id.layout_profile_patient), "Something went wrong")
            }
        })
        // A logout counts as done only when it has a message; then the local session is wiped
        // through navigateToSignInActivity.
        profileViewModel?.logoutResponseSuccess?.observe(this, Observer {
            hideLoadingIndicator()
            if (it?.message != null) {
                navigateToSignInActivity()
            } else {
                AxiaApplication.showErrorSnackbar(findViewById(R.id.layout_profile_patient), "Something went wrong")
            }
        })
        // Fetch errors always show a snackbar, using the server's message when present; a
        // forbidden or unauthorized status then also leaves for sign-in.
        profileViewModel?.profileFetchError?.observe(this, Observer {

            hideLoadingIndicator()
            if (it?.errorMessage != null) {
                AxiaApplication.showErrorSnackbar(
                    findViewById(R.id.layout_profile_patient),
                    it.errorMessage!!
                )
            } else {
                AxiaApplication.showErrorSnackbar(findViewById(R.id.layout_profile_patient), "Something went wrong")
            }

            if (it?.statusCode == AppConst.FORBIDDEN || it?.statusCode == AppConst.UNAUTHORIZED) {

                navigateToSignInActivityUnAuth()

            }

        })

        // A successful update only records the confirmed states, because the switches already show
        // them after the user's tap.
        profileViewModel?.updateProfileSuccess?.observe(this, Observer {
            hideLoadingIndicator()

            if (it?.message != null) {

                emailSwitchStatePrevious = it.participant?.preferences?.emailNotifications!!
                notificationSwitchStatePrevious = it.participant?.preferences?.pushNotifications!!
            } else {
                AxiaApplication.showErrorSnackbar(findViewById(R.id.layout_profile_patient), "Something went wrong")
            }
        })
    }

    /**
     * Clears the session, both preference stores and every posted notification before starting
     * SignUpActivity. CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot
     * return to this screen.
     */
    private fun navigateToSignInActivity() {


        sessionManager?.signOutUser()
        sessionManager?.clearSharedPreferences()
        sessionManager?.clearEncryptedSharedPrefs()
        cancelAllNotificaiton()
        val intent = Intent(this@ProfileActivity, SignUpActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()

    }

    private fun cancelAllNotificaiton() {
        val notificationManagerCompat = NotificationManagerCompat.from(applicationContext)
        notificationManagerCompat.cancelAll()
    }

    private fun clearingCredentials() {
        sessionManager?.signOutUser()
        val sharedPref = this.getSharedPreferences("AxiaSharedPreference", Context.MODE_PRIVATE)
        sharedPref.edit().clear().apply()

        val notificationManagerCompat = NotificationManagerCompat.from(applicationContext)
        notificationManagerCompat.cancelAll()

    }

    /**
     * Fills every profile view from one response and updates the session stage, drawer subtitle
     * and biometric switch. Name and email fall back to fixed placeholder words. The preference
     * and support-person fields must be present, or the !! calls throw.
     */
    private fun setDataToViews(it: PatientProfileResponse) {
        //setting participants name
        findViewById<TextView>(R.id.tv_name).text = (it.participant?.name) ?: "name"
        //setting participants email
        findViewById<TextView>(R.id.tv_email_patient).text =
            (it.participant?.email) ?: "email"
        //setting participants address
        if (it.participant?.address != null) {
            // Here an empty string means a missing part. With street A, city B, state C and zip D
            // the text is "A B, C D". If all four parts are empty it shows N/A. If state or zip is
            // empty, the last branch applies and shows "A B", dropping the other part too.
            when {
                it.participant!!.address!!.streetAddress == "" &&
                        it.participant!!.address!!.city == "" &&
                        it.participant!!.address!!.state == "" &&
                        it.participant!!.address!!.zip == "" -> {
                    findViewById<TextView>(R.id.tv_address).text = "N/A"
                }
                it.participant!!.address!!.state != "" &&
                        it.participant!!.address!!.zip != "" -> {

                    val zip = it.participant!!.address!!.zip.toString()
                    val streetAddress = it.participant!!.address!!.streetAddress.toString()
                    val city = it.participant!!.address!!.city.toString()
                    val state = it.participant!!.address!!.state.toString()
                    val add: String = "$streetAddress $city, $state $zip"
                    findViewById<TextView>(R.id.tv_address).text = add
                }
                else -> {

                    val streetAddress = it.participant!!.address!!.streetAddress.toString()
                    val city = it.participant!!.address!!.city.toString()
                    val add: String = "$streetAddress $city"
                    findViewById<TextView>(R.id.tv_address).text = add
                }
            }
        } else {
            findViewById<TextView>(R.id.tv_address).text = "N/A"
        }



        //setting participants stage
        findViewById<TextView>(R.id.tv_stage).text = it.participant?.stage?.name

        //setting participants surgery date
        findViewById<TextView>(R.id.tv_surgery_date).text =
            AxiaApplication.formatUTCDateTime(it.participant?.dateOfSurgery, "MM/dd/yyyy")

        //setting participants support persons
        supportPersonList.addAll(it.participant?.supportPersons!!)
        adapterSupportPersons?.notifyDataSetChanged()

        //setting participants notification preferences
        findViewById<Switch>(R.id.switch_push_notifications).isChecked =
            it.participant?.preferences?.pushNotifications!!
        findViewById<Switch>(R.id.switch_email_notifications).isChecked =
            it.participant?.preferences?.emailNotifications!!

        emailSwitchStatePrevious = it.participant?.preferences?.emailNotifications!!
        notificationSwitchStatePrevious = it.participant?.preferences?.pushNotifications!!

        // Stores the fetched stage so the drawer rebuilt below shows it.
        sessionManager?.setUserStage(it.participant?.stage?.name)
        // Header 0 of the top navigation view carries the group label; groupText must be non-null
        // or the !! throws.
        val view: View = findViewById<NavigationView>(R.id.nav_view_top).getHeaderView(0)
        view.findViewById<TextView>(R.id.id_group_text)
            .setText(AxiaApplication.getFirstLetterUpperCase(sessionManager?.groupText!!))

        initNavDrawerAdapter(sessionManager?.userStage)

        // Runs last so the switch reflects a value that checkBioMetric may have just reset.
        setBioMetricSwitch()


    }

    private fun initViews() {
        advanceDrawerLayout = findViewById(R.id.advanced_navigation_drawer_layout)
        navigationViewTop = findViewById(R.id.nav_view_top)
        navigationViewBottom = findViewById(R.id.nav_view_bottom)
        tvEditYourInfo = findViewById(R.id.tv_edit_your_info)
        tvEditSupportPerson = findViewById(R.id.tv_edit_support_person)
        tvAddSupportPerson = findViewById(R.id.tv_add_support_person)
    }

    private fun initToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // A null title leaves the toolbar without the default activity label.
        supportActionBar?.setTitle(null)
    }

    /**
     * Needs advanceDrawerLayout and toolbar from initViews and initToolbar; syncState makes the
     * toggle icon match the drawer's current open or closed state.
     */
    private fun setActionBarToggle() {
        actionBarDrawerToggle = ActionBarDrawerToggle(
            this@ProfileActivity,
            advanceDrawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        actionBarDrawerToggle.drawerArrowDrawable.color = getColor(R.color.white)
        advanceDrawerLayout?.addDrawerListener(actionBarDrawerToggle)
        actionBarDrawerToggle.syncState()
    }

    private fun setOnNavigationItemSelectedListener() {
        navigationViewTop?.setNavigationItemSelectedListener(this)
        navigationViewBottom?.setNavigationItemSelectedListener(this)
    }

    /**
     * Positions 0 to 2 must match the cases in onDrawerItemClicked. A null stage renders as
     * "Stage: null". Each call builds and installs a new adapter.
     */
    private fun initNavDrawerAdapter(userStage: String?) {
        val navItems = ArrayList<NavItem>()
        navItems.add(NavItem(0, "My Tasks", "Stage: $userStage", R.drawable.nav_icon_task))
        navItems.add(NavItem(1, "ERAS Resources", "", R.drawable.nav_icon_resources))
        navItems.add(NavItem(2, "Questionnaires", "", R.drawable.nav_icon_questionnaire))
        navDrawerAdapter = NavDrawerAdapter(WeakReference(this), navItems, this)
        findViewById<ListView>(R.id.list_view_nav_drawer).adapter = navDrawerAdapter
    }


    /**
     * The three edit and add labels all go to onClick, which sends each of them to the same edit
     * screen.
     */
    private fun setClickListeners() {
        tvEditYourInfo?.setOnClickListener(this)
        tvEditSupportPerson?.setOnClickListener(this)
        tvAddSupportPerson?.setOnClickListener(this)
        findViewById<Button>(R.id.btn_logout).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_search).setOnClickListener(this)
        // isPressed separates real taps from programmatic isChecked changes. The body always
        // carries both flags under the preferences object, reading the other switch's current
        // state. For example, turning email off while push is on sends email false and push true.
        findViewById<Switch>(R.id.switch_email_notifications).setOnCheckedChangeListener { compoundButton, b ->

            if (compoundButton.isPressed) {

                if (NetworkReachability.isNetworkAvailable(this@ProfileActivity)) {
                    showLoadingIndicator()
                    val mainJsonObj = JsonObject()
                    val secondJsonObj = JsonObject()
                    secondJsonObj.addProperty(
                        resources.getString(R.string.key_email_notifications),
                        b
                    )
                    secondJsonObj.addProperty(
                        resources.getString(R.string.key_push_notifications),
                        findViewById<Switch>(R.id.switch_push_notifications).isChecked
                    )
                    mainJsonObj.add(
                        resources.getString(R.string.key_preferences_object),
                        secondJsonObj
                    )
                    profileViewModel?.updateProfile(mainJsonObj)
                } else {
                    // Offline, the switch goes back to the last confirmed state and no request is
                    // sent.
                    findViewById<Switch>(R.id.switch_email_notifications).isChecked =
                        emailSwitchStatePrevious
                    NetworkReachability.showInternetSnackbar(
                        findViewById(R.id.layout_profile_patient),
                        this@ProfileActivity
                    )
                }


            }
        }

        // Same as the email handler, with the roles of the two keys swapped.
        findViewById<Switch>(R.id.switch_push_notifications).setOnCheckedChangeListener { compoundButton, b ->

            if (compoundButton.isPressed) {

                if (NetworkReachability.isNetworkAvailable(this@ProfileActivity)) {
                    showLoadingIndicator()
                    val mainJsonObj = JsonObject()
                    val secondJsonObj = JsonObject()
                    secondJsonObj.addProperty(
                        resources.getString(R.string.key_push_notifications),
                        b
                    )
                    secondJsonObj.addProperty(
                        resources.getString(R.string.key_email_notifications),
                        findViewById<Switch>(R.id.switch_email_notifications).isChecked
                    )
                    mainJsonObj.add(
                        resources.getString(R.string.key_preferences_object),
                        secondJsonObj
                    )
                    profileViewModel?.updateProfile(mainJsonObj)
                } else {

                    findViewById<Switch>(R.id.switch_push_notifications).isChecked =
                        notificationSwitchStatePrevious
                    NetworkReachability.showInternetSnackbar(
                        findViewById(R.id.layout_profile_patient),
                        this@ProfileActivity
                    )
                }


            }

        }
    }

    private fun initRecycler() {
        findViewById<RecyclerView>(R.id.recycler_support_people).layoutManager =
            LinearLayoutManager(this)
    }

    private fun initAdapter() {
        // The adapter gets supportPersonList itself, so later clear and addAll calls show up after
        // notifyDataSetChanged.
        adapterSupportPersons = AdapterSupportPersons(WeakReference(this), supportPersonList)
        findViewById<RecyclerView>(R.id.recycler_support_people).adapter = adapterSupportPersons
    }

    /**
     * The overlay is shown only when a request is actually sent; offline, only the connectivity
     * snackbar appears.
     */
    private fun fetchProfile() {

        if (NetworkReachability.isNetworkAvailable(this@ProfileActivity)) {
            showLoadingIndicator()
            profileViewModel?.fetchProfile()
        } else {
            NetworkReachability.showInternetSnackbar(
                findViewById(R.id.layout_profile_patient),
                this@ProfileActivity
            )
        }

    }

    /**
     * Back first closes an open drawer and leaves the screen only when the drawer is already
     * closed.
     */
    override fun onBackPressed() {

        if (advanceDrawerLayout != null) {
            if (advanceDrawerLayout!!.isDrawerOpen(GravityCompat.START)) {
                advanceDrawerLayout!!.closeDrawer(GravityCompat.START)
            } else {
                super.onBackPressed()
                finish()
            }
        } else {
            super.onBackPressed()
            finish()
        }

    }

    /**
     * Only the help, surgeon and my-profile items are handled and reported as selected; any other
     * id returns false. My-profile only closes the drawer, because this is already that screen.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_help -> {
                advanceDrawerLayout?.closeDrawers()
                apiCallHelp()
            }
            R.id.nav_meet_your_surgeon -> {
                advanceDrawerLayout?.closeDrawers()
                apiCallSurgeon()
            }
            R.id.nav_my_profile -> {
                advanceDrawerLayout?.closeDrawers()
            }
            else -> return false
        }
        advanceDrawerLayout?.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * The result arrives in the observer from initHelpViewModel, which opens the help sheet.
     */
    private fun apiCallHelp() {



        if (NetworkReachability.isNetworkAvailable(this@ProfileActivity)) {
            showLoadingIndicator()
            helpViewModel?.fetchHelp()
        } else {
            NetworkReachability.showInternetSnackbar(
                findViewById(R.id.layout_profile_patient),
                this@ProfileActivity
            )
        }

    }

    /**
     * The result arrives in the observer from initSurgeonViewModel, which opens the surgeon sheet.
     */
    private fun apiCallSurgeon() {



        if (NetworkReachability.isNetworkAvailable(this@ProfileActivity)) {
            showLoadingIndicator()
            surgeonViewModel?.fetchSurgeon()
        } else {
            NetworkReachability.showInternetSnackbar(
                findViewById(R.id.layout_profile_patient),
                this@ProfileActivity
            )
        }


    }

    /**
     * id_surgeon_close and id_emergency_layout live inside the bottom sheets, which also register
     * this activity as their click listener.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tv_edit_your_info -> {
                navigateToEditProfileActivity()
            }
            R.id.tv_edit_support_person -> {
                navigateToEditProfileActivity()
            }
            R.id.tv_add_support_person -> {
                navigateToEditProfileActivity()
            }
            R.id.btn_logout -> {
                logoutUser()
            }
            R.id.img_search -> {
                navigateToSearchActicity()
            }
            R.id.id_surgeon_close -> {
                bottomSheetDialog?.dismiss()
            }
            R.id.id_emergency_layout -> {

                emergencyCall()
            }
        }
    }


    private fun navigateToSearchActicity() {
        startActivity(Intent(this@ProfileActivity, SearchActivity::class.java))
    }

    private fun logoutUser() {

        if (NetworkReachability.isNetworkAvailable(this@ProfileActivity)) {
            showLoadingIndicator()
            profileViewModel?.logoutUser()
        } else {
            NetworkReachability.showInternetSnackbar(
                findViewById(R.id.layout_profile_patient),
                this@ProfileActivity
            )
        }

    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an instance already in the stack instead of stacking a new
     * one, and finish removes this screen; the ERAS and questionnaire moves below work the same
     * way.
     */
    private fun navigateToNavigationDrawerActivity() {
        val intent = Intent(this@ProfileActivity, NavigationDrawerActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    /**
     * Sends the last valid profile, which is null until a fetch succeeds, and slides the new
     * screen up instead of using the default transition. Offline, the move is blocked.
     */
    private fun navigateToEditProfileActivity() {



        if (NetworkReachability.isNetworkAvailable(this@ProfileActivity)) {
            val intent = Intent(this@ProfileActivity, ProfilePatientEditActivity::class.java)
            intent.putExtra("profileResponse", profileResponse)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_up, R.anim.stay)
        } else {
            NetworkReachability.showInternetSnackbar(
                findViewById(R.id.layout_profile_patient),
                this@ProfileActivity
            )
        }


    }

    private fun navigateToErasActivity() {
        val intent = Intent(this@ProfileActivity, ErasActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    private fun navigateToQuestionnairesActivity() {
        val intent = Intent(this@ProfileActivity, QuestionnairesListActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    /**
     * Another activity can return here with an isUpdated extra; a missing key reads as false. When
     * it is true, the list is emptied at once and the profile reloaded, which refills the list
     * through setDataToViews. No overlay is shown here, but the fetch observers hide it anyway.
     */
    override fun onNewIntent(intent: Intent?) {

        super.onNewIntent(intent)
        if (intent != null && intent.extras != null) {

            val bundle = intent.extras
            val isUpdated = bundle?.getBoolean("isUpdated")
            if (isUpdated!!) {
                supportPersonList.clear()
                adapterSupportPersons?.notifyDataSetChanged()
                if (NetworkReachability.isNetworkAvailable(this@ProfileActivity)) {
                    profileViewModel?.fetchProfile()
                } else {
                    NetworkReachability.showInternetSnackbar(
                        findViewById(R.id.layout_profile_patient),
                        this@ProfileActivity
                    )
                }

            }
        }


    }

    /**
     * Positions follow the NavItem list built in initNavDrawerAdapter; any other position does
     * nothing.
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
                navigateToQuestionnairesActivity()
            }
            else -> {
            }
        }
    }

    /**
     * Shared by all requests; the observers hide it on success and on failure.
     */
    fun showLoadingIndicator() {
        findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.VISIBLE
    }

    fun hideLoadingIndicator() {
        findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.GONE
    }

    /**
     * Reached from the emergency row of the help sheet.
     */
    private fun emergencyCall() {
        callOn(911)
    }

    /**
     * Reached when a partner row in the help sheet is tapped; the partner's phone is handed to
     * callPartnerNo.
     */
    override fun onBottomSheetItemClicked(partner: Partner) {
        callPartnerNo(partner.phone)
    }

    /**
     * Clears the list before fetching because setDataToViews appends. The pull spinner is stopped
     * at once, and the loading overlay, shown only when online, tracks the request instead.
     */
    override fun onRefresh() {
        supportPersonList.clear()
        adapterSupportPersons?.notifyDataSetChanged()
        fetchProfile()
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_profile).isRefreshing = false
    }

    /**
     * Shows the stored flag and then saves each later change straight to the session. On the first
     * call isChecked is set before any listener exists, so showing the value writes nothing; later
     * calls replace the listener. The stored bioMetric value must be non-null.
     */
    private fun setBioMetricSwitch() {
        findViewById<Switch>(R.id.switch_fingerprint).isChecked = sessionManager?.bioMetric!!

        findViewById<Switch>(R.id.switch_fingerprint).setOnCheckedChangeListener { compoundButton, b ->

            if(b)
            {
                sessionManager?.setBiometric(b)
            }else {
                sessionManager?.setBiometric(b)
            }
        }
    }
}
