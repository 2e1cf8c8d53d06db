/*
 * Completes a partner's sign-up. onResume fills the name and email fields from the launching
 * intent's extras. The user then enters and confirms a password, ticks the terms checkbox to
 * enable the submit button, and may opt into biometrics. On submit, the fields are validated and,
 * if the network is reachable, PartnerSignUpViewModel.completeSignUp is called. Two LiveData
 * streams are observed: a reply with a message saves the email and biometric choice in
 * SessionManager and opens SignInActivity, and an error reply shows its message and sends
 * forbidden or unauthorized statuses to navigateToSignInActivityUnAuth.
 */
package com.evnorio.axiaparticipant.partner.welcome

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton

import androidx.biometric.BiometricManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseActivity.BaseActivity
import com.evnorio.axiaparticipant.signIn.SignInActivity
import com.evnorio.axiaparticipant.utils.AppConst
import com.evnorio.axiaparticipant.utils.NetworkReachability
import com.evnorio.axiaparticipant.utils.SessionManager

import kotlinx.android.synthetic.main.activity_partner_welcome.*

import java.lang.ref.WeakReference

class PartnerWelcomeActivity : BaseActivity(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {
    /**
     * name, email and token are overwritten from the intent extras on every onResume; name and
     * token are the values sent on submit, not the edited name field.
     */
    private var name: String? = null
    private var email: String? = null
    private var token: String? = null
    private var partnerSignUpViewModel: PartnerSignUpViewModel? = null
    /**
     * Mirrors the fingerprint switch through its checked listener, and keeps false until the user
     * toggles it.
     */
    var switchBio: Boolean? = false

    var sessionManager: SessionManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_welcome)
        // The session manager is created before checkBioMetric, because that method writes through
        // it with safe calls that would silently do nothing on null.
        initSessionManager()
        initViewModel()
        checkBioMetric()
        setClickListeners()
        setOnCheckedChangeListener()
        setTextWatchers()
    }

    private fun initSessionManager() {
        sessionManager = SessionManager(WeakReference(this))
    }

    private fun initViewModel() {
        partnerSignUpViewModel = ViewModelProvider(this).get(PartnerSignUpViewModel::class.java)
        val completeSignUpResponse = partnerSignUpViewModel?.completeSignUpSuccessResponse
        // Any reply whose message is non-null counts as success; a null message, or a null reply,
        // gets only a generic snackbar.
        completeSignUpResponse?.observe(
            this,
            Observer { t ->
                if (t?.message != null) {
                    setPreSignUpPrefs()
                    navigateToSignInActivity()
                } else {
                    AxiaApplication.showErrorSnackbar(layout_activity_partner_welcome, "Something went wrong")
                }
            })
        val signUpErrorResponse = partnerSignUpViewModel?.signUpErrorResponse
        // The error message, when present, is shown first. Navigation for FORBIDDEN or
        // UNAUTHORIZED then happens as well, so both the snackbar and the screen change can occur
        // for one error.
        signUpErrorResponse?.observe(this, Observer { t ->
            if (t?.errorMessage != null) {
                AxiaApplication.showErrorSnackbar(layout_activity_partner_welcome, t.errorMessage!!)
            }
            if (t?.statusCode != null && t.statusCode == AppConst.FORBIDDEN) {
                navigateToSignInActivityUnAuth()
            } else if (t?.statusCode != null && t.statusCode == AppConst.UNAUTHORIZED) {
                navigateToSignInActivityUnAuth()
            }
        })
    }

    /**
     * Runs before navigateToSignInActivity, because that call finishes this activity. The saved
     * email is the field's current text, while the biometric flag is switchBio as last set by the
     * switch.
     */
    private fun setPreSignUpPrefs() {
        sessionManager?.let {
            it.setPreSiginEmail(et_email!!.text.toString())
        }
        System.out.println("sessionManager setPreSiginBiometric switchBio " + switchBio + "}")
        sessionManager?.setPreSiginBiometric(switchBio)
        System.out.println("sessionManager setPreSiginBiometric " + sessionManager?.bioMetric)
    }

    private fun navigateToSignInActivity() {
        startActivity(Intent(this, SignInActivity::class.java))
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Because this runs on every resume, returning to the screen resets the name and email
        // fields to the extras, replacing any edits made in them.
        getDataFromBundle()
        setDataToViews()
    }

    private fun getDataFromBundle() {
        // With no extras, the fields keep their previous values, which are null on a first launch,
        // so setText clears both views.
        val bundle = intent.extras
        if (bundle != null) {
            name = bundle.getString("name")
            email = bundle.getString("email")
            token = bundle.getString("preSignUpToken")
        }
    }

    private fun setDataToViews() {
        et_name.setText(name)
        et_email.setText(email)
    }

    private fun setTextWatchers() {
        et_name.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Any edit restores the normal styling that validateInputFields swaps out on an empty
            // field. The name hint is left as is, while the two password watchers clear theirs to
            // an empty string.
            override fun afterTextChanged(s: Editable?) {
                et_name.setBackgroundResource(R.drawable.rectangle_shape)
                et_name.setTextColor(getColor(R.color.blue))
                et_name.setHintTextColor(getColor(R.color.grey))
            }
        })

        et_password.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                et_password.setBackgroundResource(R.drawable.rectangle_shape)
                et_password.setTextColor(getColor(R.color.blue))
                et_password.setHintTextColor(getColor(R.color.grey))
                et_password.hint = ""
            }
        })

        et_confirm_password.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                et_confirm_password.setBackgroundResource(R.drawable.rectangle_shape)
                et_confirm_password.setTextColor(getColor(R.color.blue))
                et_confirm_password.setHintTextColor(getColor(R.color.grey))
                et_confirm_password.hint = ""
            }
        })
    }

    private fun setOnCheckedChangeListener() {
        checkbox_terms_and_conditions.setOnCheckedChangeListener(this)
    }

    private fun checkBioMetric() {
        // canAuthenticate() is queried again for each check. Missing hardware and unavailable
        // hardware hide the fingerprint row completely and return early.
        if (BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
            System.out.println("Biometric BIOMETRIC_ERROR_HW_UNAVAILABLE");
            layout_fingerprint.visibility = View.GONE
            sessionManager?.setBiometric(false)
            return
        }
        if (BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
            System.out.println("Biometric BIOMETRIC_ERROR_NO_HARDWARE");
            layout_fingerprint.visibility = View.GONE
            sessionManager?.setBiometric(false)
            return
        }
        // With no biometrics enrolled, the row stays visible but the switch cannot be tapped, and
        // tapping the row explains why. Every other result, success included, makes the switch
        // clickable.
        if (BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            sessionManager?.setBiometric(false)
            switch_fingerprint.isClickable = false
            layout_fingerprint.setOnClickListener {
                AxiaApplication.showErrorSnackbar(
                    layout_activity_partner_welcome,
                    "Looks like your Biometrics are not enrolled in your device"
                )
            }
        } else {
            switch_fingerprint.isClickable = true
        }
    }

    private fun setClickListeners() {
        btn_complete_sign_up.setOnClickListener(this)
        tv_agree_to_terms_and_conditions.setOnClickListener(this)
        // Only the switch state is stored here; nothing reaches SessionManager until a successful
        // sign-up calls setPreSignUpPrefs.
        switch_fingerprint.setOnCheckedChangeListener { _, isChecked ->
            switchBio = isChecked
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_complete_sign_up -> {
                // Nothing is sent unless validation passes. The button itself is enabled only
                // while the terms checkbox is ticked, through onCheckedChanged.
                if (validateInputFields())
                    completeSignUp()
            }
            R.id.tv_agree_to_terms_and_conditions -> {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/terms-of-use"))
                startActivity(browserIntent)
            }

        }
    }

    /**
     * Fields are checked in order: name, then password, then confirm password. Only the first
     * empty one gets the error background, purple colours and hint, so a blank name hides a blank
     * password until it is filled. Values are trimmed first, so "abc " and "abc" count as
     * matching. The email field is never checked.
     */
    private fun validateInputFields(): Boolean {
        if (et_name.text.trim().isNotEmpty()) {
            if (et_password.text?.trim()?.isNotEmpty()!!) {
                if (et_confirm_password.text?.trim()?.isNotEmpty()!!) {
                    val password = et_password.text?.trim().toString()
                    val confirm_password = et_confirm_password.text?.trim().toString()
                    // A mismatch shows a snackbar but leaves both fields' styling unchanged.
                    return if (password == confirm_password) {
                        true
                    } else {
                        AxiaApplication.showErrorSnackbar(
                            layout_activity_partner_welcome,
                            "Passwords do not match"
                        )
                        false
                    }
                } else {
                    et_confirm_password.setHintTextColor(getColor(R.color.purple))
                    et_confirm_password.setTextColor(getColor(R.color.purple))
                    et_confirm_password.setBackgroundResource(R.drawable.edit_text_error_background_2)
                    et_confirm_password.hint = "Confirm password is required."
                    return false
                }
            } else {
                et_password.setHintTextColor(getColor(R.color.purple))
                et_password.setTextColor(getColor(R.color.purple))
                et_password.setBackgroundResource(R.drawable.edit_text_error_background_2)
                et_password.hint = "Password is required."
                return false
            }
        } else {
            et_name.setHintTextColor(getColor(R.color.purple))
            et_name.setTextColor(getColor(R.color.purple))
            et_name.setBackgroundResource(R.drawable.edit_text_error_background_2)
            et_name.hint = "Name is required."
            return false
        }

    }

    /**
     * This listener is attached only to the terms checkbox, so ticking it enables and colours the
     * submit button, and unticking it disables and greys it.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            btn_complete_sign_up.isEnabled = true
            btn_complete_sign_up.setBackgroundColor(getColor(R.color.blue))
        } else {
            btn_complete_sign_up.isEnabled = false
            btn_complete_sign_up.setBackgroundColor(getColor(R.color.blue_5))
        }
    }

    private fun completeSignUp() {
        // When offline, no request is made and an internet snackbar appears instead. The password
        // is sent trimmed, matching what validation compared.
        if (NetworkReachability.isNetworkAvailable(this)) {
            partnerSignUpViewModel?.completeSignUp(
                name,
                et_password.text?.trim().toString(),
                token
            )
        } else {
            NetworkReachability.showInternetSnackbar(layout_activity_partner_welcome, this)
        }
    }
}
