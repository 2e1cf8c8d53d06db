/*
 * Shows the signed-in partner's profile, keeps their email, push and biometric preferences in step
 * with the server and the session, and hosts the side drawer with help, surgeon and logout
 * actions. At creation it builds the session, observes three view models and wires the views, then
 * starts the profile fetch. Every network action checks reachability first, shows the loading
 * overlay, and leaves the result to a LiveData observer that hides the overlay and updates views
 * or shows a snackbar. Error observers send the user to sign-in on a forbidden or unauthorized
 * status. The last fetched profile and the last confirmed switch states are kept in fields so that
 * edits and offline rollbacks can use them.
 */
package com.evnorio.axiaparticipant.partner.profileActivity

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricManager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.NotificationManagerCompat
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
import com.evnorio.axiaparticipant.data.pojo.partnerProfile.PartnerProfileResponse
import com.evnorio.axiaparticipant.data.pojo.surgeon.ProviderResponse
import com.evnorio.axiaparticipant.partner.partnerNavigationDrawer.PartnerNavigationDrawerActivity
import com.evnorio.axiaparticipant.partner.profileEditActivity.PartnerProfileEditActivity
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
 * Serves as its own listener for drawer items, view clicks, help-sheet rows and pull-to-refresh,
 * so one onClick and one onNavigationItemSelected route input from the activity layout and from
 * both bottom sheets.
 */
class PartnerProfileActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener,
    View.OnClickListener, BottomSheetClickListener, SwipeRefreshLayout.OnRefreshListener {
    private lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
    private var advanceDrawerLayout: AdvanceDrawerLayout? = null
    /**
     * Holds only the surgeon sheet, so that the surgeon close button can dismiss it from onClick;
     * the help sheet lives in a local variable instead.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var navigationViewTop: NavigationView? = null
    /**
     * Last profile that passed the success check in the profile observer; it stays null until then
     * and is what editMyProfile hands on.
     */
    private var partnerProfileResponse: PartnerProfileResponse? = null
    private var navigationViewBottom: NavigationView? = null
    private var profileViewModel: PartnerProfileViewModel? = null
    private var surgeonViewModel: SurgeonViewModel? = null
    private var helpViewModel: HelpViewModel? = null
    private var toolbar: Toolbar? = null
    var sessionManager: SessionManager? = null
    /**
     * Last email and push states known to match the server, set from a fetched or updated profile;
     * an offline toggle reverts its switch to these values.
     */
    var emailSwitchStatePrevious: Boolean = false
    var notificationSwitchStatePrevious: Boolean = false
    /**
     * The init order matters: initSurgeonViewModel must run before initHelpViewModel, which
     * observes the surgeon error stream; initViews and initToolbar must run before
     * setActionBarToggle, which needs the drawer layout and the toolbar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_profile)
        AxiaApplication.setActiveActivity(this.localClassName)

        // Session manager must exist before the biometric check can update it
        initGroupTextSetter()
        checkBioMetric()
        initViewModel()
        initSurgeonViewModel()
        initHelpViewModel()
        initViews()
        initSwipeRefresh()
        initToolbar()
        setActionBarToggle()
        setOnNavigationItemSelectedListener()
        initClickListener()
        advanceDrawerLayout?.setViewScale(Gravity.START, 0.9f)
        advanceDrawerLayout?.setViewElevation(Gravity.START, 20f)
        // The fetch comes last so that every observer is already registered when its result
        // arrives.
        fetchProfile()
    }

    private fun initSwipeRefresh() {
        val swipeRefreshLayout: SwipeRefreshLayout =
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_profile)
        // Pull-to-refresh is routed to onRefresh on this activity.
        swipeRefreshLayout.setOnRefreshListener(this)
    }

    /**
     * Sorts the device into three not-usable cases and the usable one; canAuthenticate is queried
     * again for each branch it tests. In both hardware cases the fingerprint row is hidden and the
     * stored flag is set to false.
     */
    private fun checkBioMetric() {
        if (BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
            println("Biometric BIOMETRIC_ERROR_HW_UNAVAILABLE")
            val fingerPrintToggleLayout =
                findViewById<RelativeLayout>(R.id.layout_fingerprint_toggle)
            fingerPrintToggleLayout.visibility = View.GONE
            sessionManager?.setBiometric(false)
        } else if (BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
            println("Biometric BIOMETRIC_ERROR_NO_HARDWARE")
            val fingerPrintToggleLayout =
                findViewById<RelativeLayout>(R.id.layout_fingerprint_toggle)
            fingerPrintToggleLayout.visibility = View.GONE
            sessionManager?.setBiometric(false)

        } else if (BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            sessionManager?.setBiometric(false)
            findViewById<Switch>(R.id.switch_fingerprint).isClickable = false
            findViewById<RelativeLayout>(R.id.layout_fingerprint_toggle).setOnClickListener {
                val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                AxiaApplication.showErrorSnackbar(
                    coordinatorLayout,
                    "Looks like your Biometrics are not enrolled in your device"
                )
            }
        } else {
            findViewById<Switch>(R.id.switch_fingerprint).isClickable = true
        }
    }

    private fun initHelpViewModel() {
        helpViewModel = ViewModelProvider(this)[HelpViewModel::class.java]
        // A help result opens the help sheet only when its partner list is non-null; a null result
        // gives the generic error snackbar.
        helpViewModel?.providerResponse?.observe(this, Observer<HelpResponse> { response ->
            if (response != null) {
                hideLoadingIndicator()
                response.partnerList?.let { sethelpList(it) }

            } else {
                hideLoadingIndicator()
                val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                AxiaApplication.showErrorSnackbar(coordinatorLayout, "Something went wrong")
            }
        })
        // The surgeon error stream is observed here rather than in initSurgeonViewModel; because
        // of the safe call it is silently skipped if surgeonViewModel is still null at this point.
        surgeonViewModel?.providerErrorResponse?.observe(this, Observer<ErrorResponse> { response ->
            if (response?.errorMessage != null) {
                hideLoadingIndicator()
                AxiaApplication.showErrorSnackbar(
                    findViewById<CoordinatorLayout>(R.id.coordinator_layout),
                    response.errorMessage!!
                )
            }

            // The sign-in redirect is checked separately from the message, so a forbidden or
            // unauthorized response also redirects when it carries no message.
            if (response?.statusCode == AppConst.FORBIDDEN || response?.statusCode == AppConst.UNAUTHORIZED) {
                navigateToSignInActivityUnAuth()
            }
        })
        helpViewModel?.providerErrorResponse?.observe(this, Observer<ErrorResponse> { response ->
            if (response?.errorMessage != null) {
                hideLoadingIndicator()
                AxiaApplication.showErrorSnackbar(
                    findViewById<CoordinatorLayout>(R.id.coordinator_layout),
                    response.errorMessage!!
                )
            }

            if (response?.statusCode == AppConst.FORBIDDEN || response?.statusCode == AppConst.UNAUTHORIZED) {
                navigateToSignInActivityUnAuth()
            }
        })
    }

    private fun initSurgeonViewModel() {
        surgeonViewModel = ViewModelProvider(this)[SurgeonViewModel::class.java]
        // The overlay is hidden before the null check so it clears in both branches; a non-null
        // response opens the surgeon sheet.
        surgeonViewModel?.provider?.observe(this, Observer<ProviderResponse> { provider ->
            hideLoadingIndicator()
            if (provider != null) {
                openBottomSurgeonSheet(provider)

            } else {
                val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                AxiaApplication.showErrorSnackbar(coordinatorLayout, "Something went wrong")
            }
        })


    }

    /**
     * Builds a fresh help sheet on each call. The list must be an ArrayList at runtime, since the
     * cast throws otherwise; row taps come back through onBottomSheetItemClicked.
     */
    private fun sethelpList(partnerList: List<Partner>) {
        val bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setContentView(layoutInflater.inflate(R.layout.bottm_sheet_help, null))
        val layoutManager = LinearLayoutManager(this)
        bottomSheetDialog.findViewById<RecyclerView>(R.id.bottom_sheet_recycler)?.layoutManager =
            layoutManager
        val adapter = BottomSheetAdapter(WeakReference(this), partnerList as ArrayList<Partner>,this)
        bottomSheetDialog.findViewById<RecyclerView>(R.id.bottom_sheet_recycler)
            ?.adapter = adapter
        bottomSheetDialog.findViewById<TextView>(R.id.id_help_name)?.text =
            "Emergenecy :  Call 911"
        // The emergency row is routed to onClick, which matches its id and starts emergencyCall.
        bottomSheetDialog.findViewById<RelativeLayout>(R.id.id_emergency_layout)
            ?.setOnClickListener(this)
        bottomSheetDialog.show()
    }

    private fun initGroupTextSetter() {
        // The session is created here, which is what makes it usable by checkBioMetric and
        // everything after it.
        sessionManager = SessionManager(WeakReference(this))
        val navigationView = findViewById<NavigationView>(R.id.nav_view_top)
        // The group label lives in the first header of the top navigation view; the !! throws if
        // the session has no group text.
        val headerView = navigationView.getHeaderView(0)
        val groupText = headerView.findViewById<TextView>(R.id.id_group_text)
        groupText.text =
            AxiaApplication.getFirstLetterUpperCase(sessionManager?.groupText!!)
    }

    /**
     * The overlay is shown only when online; offline, only the connectivity snackbar appears and
     * the request is not sent.
     */
    private fun fetchProfile() {
        if (NetworkReachability.isNetworkAvailable(this)) {
            showLoadingIndicator()
            profileViewModel?.fetchProfile()
        } else {
            val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(coordinatorLayout, this)
        }
    }

    /**
     * Runs when this activity is delivered a new intent with extras. An isUpdated value of true
     * makes it fetch the profile again without showing the overlay, and the profile observer
     * refreshes the views.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null && intent.extras != null) {
            val isProfileUpdated = intent.extras?.getBoolean("isUpdated")
            if (isProfileUpdated == null) {
                throw NullPointerException()
            } else {
                if (isProfileUpdated) {
                    if (NetworkReachability.isNetworkAvailable(this)) {
                        profileViewModel?.fetchProfile()
                    } else {
                        val coordinatorLayout =
                            findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                        NetworkReachability.showInternetSnackbar(coordinatorLayout, this)
                    }
                }
            }
        }
    }

    private fun initViewModel() {
        profileViewModel =
            ViewModelProvider(this)[PartnerProfileViewModel::class.java]
        // A profile counts as usable only when both message and participant are present; anything
        // else, including a null response, gives the generic error.
        profileViewModel?.profileFetchSuccess?.observe(this) { profileResponse ->
            hideLoadingIndicator()
            if (profileResponse?.message != null && profileResponse.participant != null) {
                setDataToViews(profileResponse)
            } else {
                val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                AxiaApplication.showErrorSnackbar(coordinatorLayout, "Something went wrong")
            }
        }
        // Logout is confirmed by a non-null message, which leads to the local sign-out in
        // navigateToSignInActivity; without it the user stays here and sees an error.
        profileViewModel?.logoutResponseSuccess?.observe(this) { responseOk ->
            hideLoadingIndicator()
            if (responseOk?.message != null) {
                navigateToSignInActivity()
            } else {
                val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                AxiaApplication.showErrorSnackbar(coordinatorLayout, "Something went wrong")
            }
        }
        // Shows the server's message when present, else the generic text, and then also redirects
        // to sign-in on a forbidden or unauthorized status.
        profileViewModel?.profileFetchError?.observe(this) { errorResponse ->
            hideLoadingIndicator()
            if (errorResponse?.errorMessage != null) {
                AxiaApplication.showErrorSnackbar(
                    findViewById<CoordinatorLayout>(R.id.coordinator_layout),
                    errorResponse.errorMessage!!
                )
            } else {
                AxiaApplication.showErrorSnackbar(findViewById<CoordinatorLayout>(R.id.coordinator_layout), "Something went wrong")
            }
            if (errorResponse?.statusCode == AppConst.FORBIDDEN || errorResponse?.statusCode == AppConst.UNAUTHORIZED) {
                navigateToSignInActivityUnAuth()
            }
        }
        // A successful update stores the server's email and push values as the new baseline for
        // offline rollback; the !! throws if the response has no preferences. A failure leaves the
        // switches as the user set them.
        profileViewModel?.updateProfileSuccess?.observe(this) { profileResponse ->
            hideLoadingIndicator()
            if (profileResponse?.message != null) {
                emailSwitchStatePrevious =
                    profileResponse.participant?.preferences?.emailNotifications!!
                notificationSwitchStatePrevious =
                    profileResponse.participant?.preferences?.pushNotifications!!
            } else {
                AxiaApplication.showErrorSnackbar(findViewById<CoordinatorLayout>(R.id.coordinator_layout), "Something went wrong")
            }
        }
    }

    /**
     * Clears the session, both preference stores and any posted notifications before leaving. The
     * two flags start SignUpActivity as the root of a new task, so Back can't return to this
     * profile.
     */
    private fun navigateToSignInActivity() {
        sessionManager?.signOutUser()
        sessionManager?.clearSharedPreferences()
        sessionManager?.clearEncryptedSharedPrefs()
        cancelAllNotificaton()
        val intent = Intent(this, SignUpActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    private fun cancelAllNotificaton() {
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        notificationManager.cancelAll()
    }

    /**
     * Stores the response for editMyProfile, then fills every field. Missing name or email show
     * the literal placeholders, and a missing stage shows "null" through toString.
     */
    private fun setDataToViews(profileResponse: PartnerProfileResponse) {
        this.partnerProfileResponse = profileResponse
        (findViewById<TextView>(R.id.tv_name)).text =
            profileResponse.participant?.name ?: "name"
        (findViewById<TextView>(R.id.tv_email_partner)).text =
            profileResponse.participant?.email
                ?: "email"

        // A null address, or one whose four fields are all null or empty, shows "N/A".
        if (profileResponse.participant?.address != null) {
            val address = profileResponse.participant?.address
            if (address != null) {
                // All four fields empty gives "N/A". An empty state or zip shows only "street
                // city". Otherwise, e.g. "12 Main St" "Springfield" "IL" "62701" gives "12 Main St
                // Springfield, IL 62701". A missing (null) field counts as empty.
                if (address.streetAddress.isNullOrEmpty() && address.city.isNullOrEmpty() && address.state.isNullOrEmpty() && address.zip.isNullOrEmpty()) {
                    (findViewById<TextView>(R.id.tv_address)).text = "N/A"
                } else {
                    if (address.state.isNullOrEmpty() || address.zip.isNullOrEmpty()) {
                        val streetAddress = (address.streetAddress).orEmpty()
                        val city = (address.city).orEmpty()
                        (findViewById<TextView>(R.id.tv_address)).text =
                            "$streetAddress $city"
                    } else {
                        val zip = (address.zip).toString()
                        val streetAddress = (address.streetAddress).orEmpty()
                        val city = (address.city).orEmpty()
                        val stateAddress = (address.state).toString()
                        (findViewById<TextView>(R.id.tv_address)).text =
                            "$streetAddress $city, $stateAddress $zip"
                    }
                }
            } else {
                (findViewById<TextView>(R.id.tv_address)).text = "N/A"
            }
        } else {
            (findViewById<TextView>(R.id.tv_address)).text = "N/A"
        }

        (findViewById<TextView>(R.id.tv_stage_partner)).text =
            profileResponse.participant?.stage?.name.toString()
        (findViewById<TextView>(R.id.tv_surgery_date_partner)).text =
            AxiaApplication.formatUTCDateTime(profileResponse.participant?.dateOfSurgery, "MM/dd/yyyy")
        (findViewById<Switch>(R.id.switch_push_notifications)).isChecked =
            profileResponse.participant?.preferences?.pushNotifications!!
        (findViewById<Switch>(R.id.switch_email_notifications)).isChecked =
            profileResponse.participant?.preferences?.emailNotifications!!
        // These baselines must be set together with the switches so that an offline toggle reverts
        // to what the server last reported.
        emailSwitchStatePrevious =
            profileResponse.participant?.preferences?.emailNotifications!!
        notificationSwitchStatePrevious =
            profileResponse.participant?.preferences?.pushNotifications!!
        // Runs last, so the fingerprint switch is set after the profile data has arrived.
        setBioMetricSwitch()
    }

    /**
     * The switch shows the session's stored flag; the !! throws if the session is null. Every
     * later toggle, in either direction, writes the new state straight to the session without a
     * server call.
     */
    private fun setBioMetricSwitch() {
        (findViewById<Switch>(R.id.switch_fingerprint)).isChecked = sessionManager?.bioMetric!!
        findViewById<Switch>(R.id.switch_fingerprint).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    sessionManager?.setBiometric(isChecked)
                } else {
                    sessionManager?.setBiometric(isChecked)
                }
            }
        })

    }

    /**
     * Edit, logout and search go through onClick. The two notification switches each send the full
     * preference object, not just the value that changed.
     */
    private fun initClickListener() {
        (findViewById<TextView>(R.id.edit_query)).setOnClickListener(this)
        (findViewById<Button>(R.id.btn_logout)).setOnClickListener(this)
        (findViewById<ImageView>(R.id.img_search)).setOnClickListener(this)
        findViewById<Switch>(R.id.switch_email_notifications).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // isPressed separates a user toggle from isChecked set in code, such as in
                // setDataToViews or the offline revert below, so those never send an update.
                if (buttonView!!.isPressed) {
                    if (NetworkReachability.isNetworkAvailable(this@PartnerProfileActivity)) {
                        showLoadingIndicator()
                        val sendJsonObject = JsonObject()
                        val preferenceJsonObject = JsonObject()
                        preferenceJsonObject.addProperty(
                            resources.getString(R.string.key_email_notifications),
                            isChecked
                        )
                        // The push value is read from its switch, so both keys are always sent:
                        // turning email off while push is on sends email false and push true under
                        // the preferences key.
                        preferenceJsonObject.addProperty(
                            resources.getString(R.string.key_push_notifications),
                            findViewById<Switch>(R.id.switch_push_notifications).isChecked
                        )
                        sendJsonObject.add(
                            resources.getString(R.string.key_preferences_object),
                            preferenceJsonObject
                        )

                        profileViewModel?.updateProfile(sendJsonObject)
                    } else {
                        // Offline, the switch snaps back to the last confirmed value; since that
                        // change is made in code, the isPressed check stops it from looping back
                        // here.
                        findViewById<Switch>(R.id.switch_email_notifications).isChecked =
                            emailSwitchStatePrevious
                        val coordinatorLayout =
                            findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                        NetworkReachability.showInternetSnackbar(
                            coordinatorLayout,
                            this@PartnerProfileActivity
                        )
                    }
                }


            }


        })
        findViewById<Switch>(R.id.switch_push_notifications).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (buttonView!!.isPressed) {
                    if (NetworkReachability.isNetworkAvailable(this@PartnerProfileActivity)) {
                        showLoadingIndicator()
                        val sendJsonObject = JsonObject()
                        val preferenceJsonObject = JsonObject()
                        preferenceJsonObject.addProperty(
                            resources.getString(R.string.key_push_notifications),
                            isChecked
                        )
                        // Mirror of the email case: push takes the new value and email is read
                        // from its switch, e.g. push on with email off sends push true and email
                        // false.
                        preferenceJsonObject.addProperty(
                            resources.getString(R.string.key_email_notifications),
                            findViewById<Switch>(R.id.switch_email_notifications).isChecked
                        )
                        sendJsonObject.add(
                            resources.getString(R.string.key_preferences_object),
                            preferenceJsonObject
                        )

                        profileViewModel?.updateProfile(sendJsonObject)
                    } else {
                        // Offline revert for push, using the baseline stored on the last fetch or
                        // update.
                        findViewById<Switch>(R.id.switch_push_notifications).isChecked =
                            notificationSwitchStatePrevious
                        val coordinatorLayout =
                            findViewById<CoordinatorLayout>(R.id.coordinator_layout)
                        NetworkReachability.showInternetSnackbar(
                            coordinatorLayout,
                            this@PartnerProfileActivity
                        )
                    }
                }
            }


        })
    }

    /**
     * Looks up the drawer layout and both navigation views; setActionBarToggle and
     * setOnNavigationItemSelectedListener depend on these fields.
     */
    private fun initViews() {
        advanceDrawerLayout = findViewById(R.id.advanced_navigation_drawer_layout)
        navigationViewTop = findViewById(R.id.nav_view_top)
        navigationViewBottom = findViewById(R.id.nav_view_bottom)
    }

    private fun initToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The title is cleared so the toolbar shows none.
        supportActionBar?.title = null
    }

    private fun setActionBarToggle() {
        // Ties the toolbar's navigation icon to the drawer layout; with a null layout from
        // initViews, the toggle would have no drawer to drive.
        actionBarDrawerToggle = ActionBarDrawerToggle(
            this,
            advanceDrawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )

        val arrowDrawable = actionBarDrawerToggle.drawerArrowDrawable
        arrowDrawable.color = getColor(R.color.white)
        advanceDrawerLayout?.addDrawerListener(actionBarDrawerToggle)
        // syncState makes the icon match the drawer's current open or closed state once the
        // listener is attached.
        actionBarDrawerToggle.syncState()
    }

    private fun setOnNavigationItemSelectedListener() {
        navigationViewTop?.setNavigationItemSelectedListener(this)
        navigationViewBottom?.setNavigationItemSelectedListener(this)
    }

    /**
     * While the start drawer is open, Back closes it and does not leave the activity.
     */
    override fun onBackPressed() {
        if (advanceDrawerLayout != null) {
            if (advanceDrawerLayout?.isDrawerOpen(Gravity.START)!!) {
                advanceDrawerLayout?.closeDrawer(Gravity.START)
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Ids from the activity and from both bottom sheets share this handler. id_surgeon_close
     * dismisses the sheet in the bottomSheetDialog field, which is only ever the surgeon sheet.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.id_emergency_layout -> emergencyCall()
            R.id.edit_query -> {
                editMyProfile()
            }
            R.id.btn_logout -> {
                logout()
            }
            R.id.img_search -> {
                navigateToSearchActicity()
            }
            R.id.id_surgeon_close -> {
                bottomSheetDialog?.dismiss()
            }
        }
    }

    private fun navigateToSearchActicity() {
        startActivity(Intent(this, SearchActivity::class.java))

    }

    /**
     * The overlay shown here is hidden by the help observers, whether the result is a list, null
     * or an error.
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
     * Unlike the other calls, logout shows no overlay first; the logout observer hides it anyway.
     */
    private fun logout() {
        if (NetworkReachability.isNetworkAvailable(this)) {
            profileViewModel?.logout()
        } else {
            val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(coordinatorLayout, this)
        }
    }

    /**
     * Passes the last stored profile, which is still null if no fetch has succeeded yet, and
     * slides the editor up over this screen.
     */
    private fun editMyProfile() {
        if (NetworkReachability.isNetworkAvailable(this)) {
            val intent = Intent(this, PartnerProfileEditActivity::class.java)
            intent.putExtra("profileResponse", partnerProfileResponse)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_up, R.anim.stay)
        } else {
            val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            NetworkReachability.showInternetSnackbar(coordinatorLayout, this)
        }
    }

    /**
     * Only Resources leaves this screen, finishing it; Help and Meet your surgeon close the drawer
     * and start their fetch, and My profile only closes the drawer. Unknown items return false and
     * skip the final close.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.nav_eras_resources -> {
                startActivity(Intent(this, PartnerNavigationDrawerActivity::class.java))
                finish()
            }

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
            else -> {
                return false
            }
        }
        // Runs for every handled item, after the branch-specific closeDrawers.
        advanceDrawerLayout?.closeDrawer(Gravity.START)
        return true
    }


    /**
     * Public, so the anonymous switch listeners and the Picasso callback can reach the overlay
     * shown here.
     */
    fun showLoadingIndicator() {
        val loadingIndicator = findViewById<RelativeLayout>(R.id.loading_indicator)
        loadingIndicator.visibility = View.VISIBLE
    }

    fun hideLoadingIndicator() {
        val loadingIndicator = findViewById<RelativeLayout>(R.id.loading_indicator)
        loadingIndicator.visibility = View.GONE
    }

    /**
     * Replaces the sheet held in the field on each call. The provider must be non-null, since
     * every !! here throws otherwise; bio is set only when present, so a null bio keeps the
     * layout's own text.
     */
    private fun openBottomSurgeonSheet(surgeonProfileResponse: ProviderResponse) {
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog?.setContentView(layoutInflater.inflate(R.layout.bottm_sheet_surgeon, null))
        bottomSheetDialog?.findViewById<TextView>(R.id.id_surgeon_name)?.text =
            surgeonProfileResponse.provider!!.name
        if(surgeonProfileResponse.provider!!.bio != null) {
            bottomSheetDialog?.findViewById<TextView>(R.id.id_surgeon_description)?.text =
                surgeonProfileResponse.provider!!.bio
        }
        bottomSheetDialog?.findViewById<TextView>(R.id.id_surgeon_desg)?.text =
            surgeonProfileResponse.provider!!.title
        // The close button goes through onClick, which dismisses this dialog by its id.
        bottomSheetDialog?.findViewById<TextView>(R.id.id_surgeon_close)?.setOnClickListener(this)

        // The placeholder shows until the picture loads; the callback hides the overlay on success
        // or error, although the surgeon observer has already hidden it.
        Picasso.get()
            .load(surgeonProfileResponse.provider!!.picture)
            .placeholder(R.drawable.ic_profile_dummy)
            .into(
                bottomSheetDialog?.findViewById<View>(R.id.id_surgeon_image) as CircleImageView?,
                object : Callback {
                    override fun onSuccess() {
                        hideLoadingIndicator()
                    }

                    override fun onError(e: java.lang.Exception?) {
                        hideLoadingIndicator()
                    }

                })

        bottomSheetDialog?.show()
    }
    /**
     * Passes 911 to callOn.
     */
    private fun emergencyCall() {
        callOn(911)
    }

    /**
     * Called by BottomSheetAdapter when a help row is chosen; the partner's phone is passed to
     * callPartnerNo.
     */
    override fun onBottomSheetItemClicked(partner: Partner) {
        callPartnerNo(partner.phone)
    }

    /**
     * The swipe spinner is stopped at once, since fetchProfile only starts the request and
     * progress is shown by the loading overlay instead.
     */
    override fun onRefresh() {
        fetchProfile()
        val swipeRefreshLayout: SwipeRefreshLayout =
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_profile)
        swipeRefreshLayout.isRefreshing = false
    }


}
