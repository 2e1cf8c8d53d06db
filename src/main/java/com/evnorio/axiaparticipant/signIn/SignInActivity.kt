/*
 * Signs a participant in, either from the typed email and password or from stored encrypted
 * credentials that a fingerprint prompt unlocks, and then routes them to a screen. onCreate sets
 * up the view model observers, the click listeners, the text watchers and a BiometricPrompt whose
 * success callback feeds the decrypted credentials into signInUser. signInUser passes the
 * credentials to SignInViewModel. Its success observer writes session data to SessionManager,
 * updates the biometric flags, and chooses between notification flow and normal flow from the
 * launching intent's extras and AxiaApplication.activeActivity. The routing helpers start the
 * chosen screen and finish this one; the error observer only shows a snackbar.
 */
package com.evnorio.axiaparticipant.signIn

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseActivity.BaseActivity
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.signIn.SignInResponse
import com.evnorio.axiaparticipant.partner.partnerNavigationDrawer.PartnerNavigationDrawerActivity
import com.evnorio.axiaparticipant.partner.profileActivity.PartnerProfileActivity
import com.evnorio.axiaparticipant.patient.erasResources.ErasActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.patient.profile.ProfileActivity
import com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing.QuestionnairesListActivity
import com.evnorio.axiaparticipant.recoverPassword.ActivityRecoverPassword
import com.evnorio.axiaparticipant.signUp.SignUpActivity
import com.evnorio.axiaparticipant.utils.AESUtils
import com.evnorio.axiaparticipant.utils.NetworkReachability
import com.evnorio.axiaparticipant.utils.SessionManager
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Acts as its own View.OnClickListener, so onClick dispatches by view id for the sign-in button,
 * the recover-password link and the fingerprint icon.
 */
class SignInActivity : BaseActivity(), View.OnClickListener {
    private var signInViewModel: SignInViewModel? = null
    /**
     * Assigned in onCreate; biometricPrompt() dereferences it with !!, so the prompt can only be
     * shown after onCreate has run.
     */
    private var biometricPrompt: BiometricPrompt? = null
    var sessionManager: SessionManager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        // Created before anything else reads it; the biometric check at the end of onCreate, the
        // observers and the prompt callback all go through this instance.
        sessionManager = SessionManager(WeakReference(this))
        // An absent extra defaults to false, so the expired-session snackbar appears only when the
        // launcher sets UnAuth to true.
        if(intent.getBooleanExtra("UnAuth",false)){
            showUnAuthDialog()

        }
        initViewModel()
        setClickListeners()
        setTextWatchers()

        // The prompt callbacks run on this single background thread rather than the main thread,
        // so any UI work inside them must be posted back.
        val executor = Executors.newSingleThreadExecutor()
        biometricPrompt = BiometricPrompt(this@SignInActivity, executor, object : BiometricPrompt.AuthenticationCallback() {
            // Errors, including the Dismiss button (ERROR_NEGATIVE_BUTTON), are only logged; the
            // user stays on the form and can still type credentials.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                println("errorCode + userAuth Error $errString $errorCode")
                if(errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON){
                    println("errorCode + userAuth NegativeButton")
                }else{
                    println("errorCode + userAuth NegativeElse")
                }

            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                println("errorCode + userAuth Succeeded(")
                // sign in with the stored credentials on the main thread
                runOnUiThread(Runnable
                {
                    // Posted to the UI thread because signInUser shows the loading indicator and
                    // may show a snackbar, and both touch views.
                    signInUser(AESUtils.decrypt(sessionManager?.emailEncrypt),AESUtils.decrypt(sessionManager?.passwordEncrypt))

                })

            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                println("errorCode + userAuth failed")
            }
        })

        // A null biometric flag throws NullPointerException out of onCreate. When the flag is
        // true, the fingerprint icon becomes clickable and the prompt may open at once; when it is
        // false, the icon is hidden.
        if(sessionManager?.bioMetric !=null)
            if (sessionManager?.bioMetric!!) {
                findViewById<ImageView>(R.id.bio_click).setOnClickListener(this)
                checkEncryption()

            } else {
                findViewById<ImageView>(R.id.bio_click).visibility = View.GONE

            }
        else {
            throw NullPointerException()
        }
    }

    /**
     * Opens the prompt automatically only when both the encrypted email and the encrypted password
     * are non-empty; a null sessionManager also counts as empty here.
     */
    private fun checkEncryption() {

        println("ENCRYPT before email")
        println("ENCRYPT before password")

        if(!sessionManager?.emailEncrypt.isNullOrEmpty() && !sessionManager?.passwordEncrypt.isNullOrEmpty()){
            println("ENCRYPT  email stored")
            println("ENCRYPT  password stored")

            biometricPrompt()

        }
    }

    /**
     * The email is always encrypted and stored, but the password only when it is non-empty. After
     * a biometric sign-in with an empty password field, the previously stored password is kept.
     * Any exception is caught and logged, so navigation after sign-in still proceeds.
     */
    private fun encryptionEmailPass(email : String?, password : String) {
        try {

            sessionManager?.setUserEmailEncrypt(AESUtils.encrypt(email))

            if (!password.isNullOrEmpty()){
                sessionManager?.setUserPasswordEncrypt(AESUtils.encrypt(password))
            }
            println("ENCRYPT  UserENCRPT Success")
            println("ENCRYPT  email stored")
            println("ENCRYPT   password stored")
        } catch (e: Exception) {
            e.printStackTrace()
            println("ENCRYPT  UserENCRPT Failed")
        }

    }

    private fun showUnAuthDialog() {
        AxiaApplication.showErrorSnackbar(findViewById(R.id.layout_sign_in), "Your session has expired. Please login again to continue")


    }

    /**
     * The view model is scoped to this activity, and both observers are bound to its lifecycle, so
     * they stop delivering once the activity is destroyed.
     */
    private fun initViewModel() {
        signInViewModel = ViewModelProvider(this).get(SignInViewModel::class.java)

        signInViewModel?.getSignInSuccessLiveData()?.observe(this, object : Observer<SignInResponse?> {
            override fun onChanged(t: SignInResponse?) {
                // The indicator is hidden on both the null and the non-null path, which undoes
                // showLoadingIndicator from signInUser.
                hideLoadingIndicator()

                if (t != null) {
                    AxiaApplication.appActiveLoggedInState = 1

                    // first three characters of the zone offset, e.g. "+05"
                    val format = SimpleDateFormat("ZZZ", Locale.getDefault())
                    val time = System.currentTimeMillis()
                    val formattedOffset = format.format(time)
                    // SimpleDateFormat "ZZZ" yields an RFC 822 offset such as "+0530", so taking
                    // three characters stores "+05" and drops the minutes; a UTC device gives
                    // "+0000" and stores "+00".
                    val gmtOffset = "" + formattedOffset[0] + formattedOffset[1] + formattedOffset[2]

                    sessionManager?.groupText = t.participant?.group?.name
                    sessionManager?.setZone(gmtOffset)
                    // Requires a non-null participant; a response without one throws here, after
                    // groupText and the zone have already been written.
                    sessionManager?.setUserStage(t.participant!!.stage?.name)

                    // Session data is written before checksForBiometric and navigation run, so
                    // everything after this point sees the new login.
                    sessionManager?.createLoginSession(t.token, t.participant?.email, t.participant?.type)
                    checksForBiometric(t.participant?.email)
                    // Without notification extras, both intent strings are null. An ordinary
                    // sign-in with non-null IDs therefore fails this check and takes the
                    // email-comparison branch below.
                    if (checkIfSameUser(t)) {
                        println("Notification  checkIfSameUser(t) ${checkIfSameUser(t)}")
                        println("Notification  checkIfNotificationFlow() ${checkIfNotificationFlow()}")
                        if (checkIfNotificationFlow()) {
                            goWithNotificatonFlow(t)
                        } else {
                            goWithNormalFlow(t)
                        }

                    } else{
                        println("Notification  checkIfSameUser(t) ${checkIfSameUser(t)}")

                        // When the stored encrypted email does not decrypt to this participant's
                        // email, the typed credentials are stored for later biometric use and
                        // stale notifications are cleared. activeActivity is reset only after
                        // goWithNormalFlow has already read it to pick the target.
                        if( !checkIfEmailEncrypted(t.participant?.email) ) {
                            encryptionEmailPass(
                                    t.participant?.email,
                                    findViewById<TextInputEditText>(R.id.et_password).text?.trim().toString()
                            )

                            println("ENCRYPT DifferentUser Normal flow")
                            clearNotificationTray()
                            goWithNormalFlow(t)
                            AxiaApplication.activeActivity = ""
                        }
                        else
                        {
                            println("ENCRYPT SameUser Normal flow")
                            goWithNormalFlow(t)
                        }
                    }

                }
                else{
                    // A null response still marks the app as logged-in state 1 but shows a generic
                    // error and does not navigate.
                    AxiaApplication.appActiveLoggedInState = 1
                    AxiaApplication.showErrorSnackbar(findViewById(R.id.layout_sign_in), "Something went wrong")
                }
            }
        })

        signInViewModel?.getSignInErrorLiveData()?.observe(this, object : Observer<ErrorResponse?> {
            override fun onChanged(t: ErrorResponse?) {
                hideLoadingIndicator()
                // Falls back to the generic message when the error or its message is null.
                AxiaApplication.showErrorSnackbar(findViewById(R.id.layout_sign_in), t?.errorMessage ?: "Something went wrong")
            }
        })
    }

    /**
     * Primary participants register the device and open the patient drawer, secondary participants
     * open the partner drawer, and any other type does nothing.
     */
    private fun openNavigationDrawer(t: SignInResponse?) {
        if (t?.participant?.type == "primary") {
            registerDeviceForNotifications()
            navigationToPatientNavigationDrawerActivity()

        } else if (t?.participant?.type == "secondary") {
            navigateToPartnerNavigationDrawerActivity()

        }
    }

    /**
     * Three cases. If the email equals the pre-sign-in email, that saved biometric choice becomes
     * the active flag. If it instead matches the decrypted stored email, the current flag is
     * rewritten unchanged. If the stored encrypted email is empty, both flags are cleared. A null
     * flag in either of the first two cases throws NullPointerException.
     */
    private fun checksForBiometric(email: String?) {

        println("bio CheckforBio")
        println("bio CheckforBiobefore")

        if (email == sessionManager?.emailPreSigin.toString()) {
            sessionManager?.let {
                it.setBiometric(it.bioPreSigin ?: throw NullPointerException())
            }
            println("bio CheckforBio email == presigin ${sessionManager?.bioPreSigin}")

        } else {
            // toString() on a null value gives "null", which is non-empty. A missing encrypted
            // email therefore reaches the decrypt branch, not the flag-clearing branch.
            if(sessionManager?.emailEncrypt.toString().isNotEmpty()){
                if (email == AESUtils.decrypt(sessionManager?.emailEncrypt.toString()) ) {

                    sessionManager?.let {
                        it.setBiometric(it.bioMetric ?: throw NullPointerException())
                    }
                    println("bio CheckforBio email == encrypt ${sessionManager?.bioPreSigin}")
                }
            }
            else{
                sessionManager?.setBiometric(false)
                sessionManager?.setPreSiginBiometric(false)
                println("sessionManager setPreSiginBiometric ${sessionManager?.bioMetric}")

                println("bio CheckforBio  else ${sessionManager?.bioPreSigin}")
            }
        }
    }
    /**
     * Returns true only when the decrypted stored email equals the given email. A decrypt
     * exception leaves decryptedEmail null, so a null email then also counts as a match, because
     * Kotlin's == treats two nulls as equal.
     */
    private fun checkIfEmailEncrypted(email : String?) : Boolean{
        var decryptedEmail: String?  = null
        try {
            decryptedEmail = AESUtils.decrypt(sessionManager?.emailEncrypt)
            println("ENCRYPT  decrypted")

        } catch (e: Exception) {
            e.printStackTrace()
            println("ENCRYPT  decrypted Failed")
        }
        return if ( decryptedEmail == email) {
            println("ENCRYPT  SameUser")
            true
        } else {
            println("ENCRYPT  DiffUser")

            false
        }

    }

    /**
     * Registers the device first. For primary participants, it reopens the screen named by
     * activeActivity with the notification extras, falling back to the patient drawer. Secondary
     * participants ignore the notification and get the partner drawer; any other type only
     * registers.
     */
    private fun goWithNotificatonFlow(t: SignInResponse?) {
        registerDeviceForNotifications()
        if (t?.participant?.type== "primary") {
            println("Flow splitClassName(activeActivity) ${splitClassName(AxiaApplication.activeActivity)}")
            when {
                splitClassName(AxiaApplication.activeActivity) == AxiaApplication.navigationDrawerActivity -> {
                    navigateToNotificationActivity()
                }
                splitClassName(AxiaApplication.activeActivity) == AxiaApplication.erasActivity -> {
                    navigationNotificationToErasActivity()
                }
                splitClassName(AxiaApplication.activeActivity) == AxiaApplication.questionnairesListActivity -> {
                    navigationNotificationToQuestionnairListActivity()
                }
                splitClassName(AxiaApplication.activeActivity) == AxiaApplication.profileActivity -> {
                    navigationNotificationToProfileActivity()
                } else -> {
                    navigateToNotificationActivity()
                }
            }
        } else if (t?.participant?.type == "secondary") {
            navigateToPartnerNavigationDrawerActivity()
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing ProfileActivity in the task instead of stacking
     * a new one. The target id is copied from this activity's own launch intent and may be null.
     */
    private fun navigationNotificationToProfileActivity() {
        val intent = Intent(this, ProfileActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("notificationFlow", true)
        intent.putExtra("targetIdNotificationFlow", getIntent().getStringExtra("targetIdNotificationFlow"));
        startActivity(intent)
        finish()
    }

    /**
     * Same pattern as the profile variant, aimed at the questionnaire list.
     */
    private fun navigationNotificationToQuestionnairListActivity() {
        val intent = Intent(this, QuestionnairesListActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("notificationFlow", true)
        intent.putExtra("targetIdNotificationFlow", getIntent().getStringExtra("targetIdNotificationFlow"));
        startActivity(intent)
        finish()
    }

    /**
     * Same pattern as the profile variant, aimed at the ERAS screen.
     */
    private fun navigationNotificationToErasActivity() {
        val intent = Intent(this, ErasActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("notificationFlow", true)
        intent.putExtra("targetIdNotificationFlow", getIntent().getStringExtra("targetIdNotificationFlow"));
        startActivity(intent)
        finish()
    }

    /**
     * Cancels every notification this app has posted, so alerts from a previous user are not left
     * in the tray.
     */
    private fun clearNotificationTray() {
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        notificationManager.cancelAll()
    }

    /**
     * Both the group id and the participant id must equal the notification extras; a mismatch in
     * either one counts as a different user.
     */
    private fun checkIfSameUser(t: SignInResponse?): Boolean {

        return if (t?.participant?.group?.id == intent.getStringExtra("groupIdNotificationFlow") && t?.participant?.id == intent.getStringExtra("userIdNotificationFlow")) {
            true
        } else {
            false
        }
    }

    /**
     * Mirrors the notification flow but opens plain screens without extras. A primary participant
     * returns to the patient screen named by activeActivity, a secondary participant returns to a
     * partner screen, and unknown names fall back to the matching drawer.
     */
    private fun goWithNormalFlow(t: SignInResponse?) {
        registerDeviceForNotifications()
        if (t?.participant?.type == "primary") {
            println("Flow splitClassName(activeActivity) ${splitClassName(AxiaApplication.activeActivity)}")
            when {
                splitClassName(AxiaApplication.activeActivity) == AxiaApplication.navigationDrawerActivity -> {
                    navigationToPatientNavigationDrawerActivity()

                }
                splitClassName(AxiaApplication.activeActivity) == AxiaApplication.erasActivity -> {
                    navigationToErasActivity()

                }
                splitClassName(AxiaApplication.activeActivity) == AxiaApplication.questionnairesListActivity -> {
                    navigationToQuestionnairListActivity()

                }
                splitClassName(AxiaApplication.activeActivity) == AxiaApplication.profileActivity -> {
                    navigationToProfileActivity()

                }

                else -> {
                    navigationToPatientNavigationDrawerActivity()

                }
            }

        } else if (t?.participant?.type == "secondary") {
            when {
                splitClassName(AxiaApplication.activeActivity) == AxiaApplication.partnerNavigationDrawerActivity -> {
                    navigateToPartnerNavigationDrawerActivity()

                }
                splitClassName(AxiaApplication.activeActivity) == AxiaApplication.partnerProfileActivity -> {
                   navigationToPartnerProfileActivity()

                }

                else -> {
                    navigateToPartnerNavigationDrawerActivity()

                }
            }
        }
    }

    /**
     * Plain start with no flags or extras; the same applies to the next three helpers.
     */
    private fun navigationToProfileActivity() {
        startActivity(Intent(this, ProfileActivity::class.java))
        finish()
    }

    private fun navigationToQuestionnairListActivity() {
        startActivity(Intent(this, QuestionnairesListActivity::class.java))
        finish()
    }

    private fun navigationToErasActivity() {
        startActivity(Intent(this, ErasActivity::class.java))
        finish()
    }

    private fun navigationToPartnerProfileActivity() {
        startActivity(Intent(this, PartnerProfileActivity::class.java))
        finish()
    }

    /**
     * Returns the third dot-separated segment. For example, "a.b.Profile" yields "Profile", and an
     * empty string yields "". A null input becomes the text "null", and fewer than three segments
     * make get(2) throw IndexOutOfBoundsException.
     */
    private fun splitClassName(activeActivity: String?): String {
        var className = ""
        if (activeActivity != "")  {
            className = activeActivity?.split(".")?.get(2).toString()
            println("SplitScreen   $className ")
        }
        return className
    }

    private fun navigateToPartnerNavigationDrawerActivity() {
        startActivity(Intent(this, PartnerNavigationDrawerActivity::class.java))
        finish()
    }

    private fun checkIfNotificationFlow(): Boolean {
        // The inner default reads the same key, so the result is simply the extra, or false when
        // it is absent.
        return intent.getBooleanExtra("notificationFlow", intent.getBooleanExtra("notificationFlow", false))

    }

    /**
     * Delegates to the view model's getDevices; both routing flows call it before any navigation.
     */
    private fun registerDeviceForNotifications() {
        signInViewModel?.getDevices()
    }


    private fun navigationToPatientNavigationDrawerActivity() {
        startActivity(Intent(this, NavigationDrawerActivity::class.java))
        finish()
    }

    private fun navigateToNotificationActivity() {
        val intent = Intent(this, NavigationDrawerActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("notificationFlow", true)
        intent.putExtra("targetIdNotificationFlow", getIntent().getStringExtra("targetIdNotificationFlow"));
        startActivity(intent)
        finish()
    }

    /**
     * The fingerprint icon's listener is not set here; onCreate adds it only when biometrics are
     * enabled.
     */
    private fun setClickListeners() {
        findViewById<Button>(R.id.btn_sign_in).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_recover_password).setOnClickListener(this)
    }

    /**
     * Each edit restores the normal border, colours and hint, which undoes the error styling that
     * validateInputFields applies.
     */
    private fun setTextWatchers() {
        findViewById<EditText>(R.id.et_email).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                findViewById<EditText>(R.id.et_email).setBackgroundResource(R.drawable.rectangle_with_border)
                findViewById<EditText>(R.id.et_email).setTextColor(getColor(R.color.blue))
                findViewById<EditText>(R.id.et_email).setHintTextColor(getColor(R.color.blue))
                findViewById<EditText>(R.id.et_email).hint = "Email Address"
            }
        })
        findViewById<TextInputEditText>(R.id.et_password).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                findViewById<ConstraintLayout>(R.id.container_pw_fingerprint).setBackgroundResource(R.drawable.rectangle_with_border)
                findViewById<TextInputLayout>(R.id.et_password_container).setHintTextColor(getColorStateList(R.color.blue))
                findViewById<TextInputLayout>(R.id.et_password_container).hint = "Password"

            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_sign_in -> {
                // The trimmed email and password are sent only after validation passes; a failed
                // check leaves the form showing its error styling.
                if (validateInputFields()) signInUser(findViewById<EditText>(R.id.et_email).text.trim().toString(), findViewById<TextInputEditText>(R.id.et_password).text?.trim().toString())
            }
            R.id.tv_recover_password -> {
                navigateToRecoverPasswordActivity()
            }
            R.id.bio_click -> {

                biometricPrompt()
            }


        }
    }

    /**
     * The Dismiss button reports ERROR_NEGATIVE_BUTTON to the callback built in onCreate; success
     * triggers sign-in with the stored credentials.
     */
    private fun biometricPrompt() {
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Touch ID for Axia Participant")
                .setDescription("Please Identify Yourself")
                .setNegativeButtonText("Dismiss")
                .build()
        biometricPrompt!!.authenticate(promptInfo)

    }

    /**
     * Checks run in order: empty email, then email format, then empty password. Only the first
     * failing field is styled. For instance, a bad email with an empty password marks just the
     * email. Returns true only when all three pass.
     */
    private fun validateInputFields(): Boolean {
        if (findViewById<EditText>(R.id.et_email).text.trim().isNotEmpty()) {
            return if (AxiaApplication.isValidEmail(findViewById<EditText>(R.id.et_email).text.trim())) {
                if (findViewById<TextInputEditText>(R.id.et_password).text?.trim()?.isNotEmpty()!!) {
                    true
                } else {
                    findViewById<ConstraintLayout>(R.id.container_pw_fingerprint).setBackgroundResource(R.drawable.edit_text_error_background)
                    findViewById<TextInputLayout>(R.id.et_password_container).setHintTextColor(getColorStateList(R.color.purple))
                    findViewById<TextInputLayout>(R.id.et_password_container).hint = "Password is required."
                    false
                }
            } else {
                findViewById<EditText>(R.id.et_email).setTextColor(getColor(R.color.purple))
                findViewById<EditText>(R.id.et_email).setBackgroundResource(R.drawable.edit_text_error_background)
                false
            }
        } else {
            findViewById<EditText>(R.id.et_email).setHintTextColor(getColor(R.color.purple))
            findViewById<EditText>(R.id.et_email).setBackgroundResource(R.drawable.edit_text_error_background)
            findViewById<EditText>(R.id.et_email).hint = "Email address is required."
        }
        return false
    }

    /**
     * With no network, no request is made and the loading indicator is never shown; otherwise the
     * view model observers later hide it.
     */
    private fun signInUser(email: String, password: String) {
        if (NetworkReachability.isNetworkAvailable(this)) {
            showLoadingIndicator()
            signInViewModel?.signInUser(email, password)
        } else {
            NetworkReachability.showInternetSnackbar(findViewById(R.id.layout_sign_in), this)
        }
    }

    /**
     * Does not finish, so pressing back from password recovery returns to this screen.
     */
    private fun navigateToRecoverPasswordActivity() {
        startActivity(Intent(this, ActivityRecoverPassword::class.java))
    }

    fun showLoadingIndicator() {
        findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.VISIBLE
    }

    fun hideLoadingIndicator() {
        findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.GONE
    }

    /**
     * After the default back handling, opens sign-up with a slide animation and finishes this
     * activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        navigateToSignUpActivity()
        finish()
    }

    private fun navigateToSignUpActivity() {
        startActivity(Intent(this, SignUpActivity::class.java))
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

}
