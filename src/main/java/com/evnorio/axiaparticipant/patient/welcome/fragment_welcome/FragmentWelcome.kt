/*
 * Runs a sign-up form: it reads a name, email and biometric preference from its arguments,
 * prefills the form, validates the name and password fields, and hands the result to the hosting
 * activity through FragmentInteractionListener. The host is cast to that listener in onAttach,
 * before any view exists. onCreateView inflates the layout and reads the arguments, and
 * onViewCreated then wires the listeners and prefills the fields, all through requireView().
 * Validation marks a failing field with purple text and an error background, and each field's
 * TextWatcher restores the normal look as soon as it is edited. The terms checkbox gates the
 * submit button, and the fingerprint switch drives switchBio, which is sent along with the name
 * and password.
 */
package com.evnorio.axiaparticipant.patient.welcome.fragment_welcome

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.biometric.BiometricManager
import androidx.core.content.ContextCompat

import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseFragment.BaseFragment
import com.evnorio.axiaparticipant.patient.welcome.FragmentInteractionListener
import com.evnorio.axiaparticipant.patient.welcome.WelcomeActivity
import com.evnorio.axiaparticipant.utils.SessionManager
import kotlinx.android.synthetic.main.fragment_welcome.view.*

import java.lang.ref.WeakReference

/**
 * Serves as its own click listener for the submit button and the terms link, and as its own
 * checked-change listener for the terms checkbox only; the fingerprint switch uses a separate
 * lambda.
 */
class FragmentWelcome : BaseFragment(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

    /**
     * Created in onViewCreated, so it is null before then; checkBioMetric writes through it with
     * ?., which would skip the write without error if that call order changed.
     */
    private var sessionManager: SessionManager? = null
    /**
     * Assigned in onCreateView and returned to the framework; the other methods reach views
     * through requireView() rather than this field.
     */
    private lateinit var fragmentView: View
    private var fragmentInteractionListener: FragmentInteractionListener? = null
    /**
     * Filled from the fragment arguments in getDataFromBundle; they stay null when no arguments
     * were supplied.
     */
    private var name: String? = null
    private var email: String? = null
    private var token: String? = null
    /**
     * Starts from the "preSignUpBio" argument and then follows the fingerprint switch; its value
     * at submit time is what setDataInActivity receives.
     */
    private var switchBio = false

    companion object {
        /**
         * Returns a fragment with no arguments, so name, email, token and switchBio keep their
         * defaults unless the caller sets arguments afterwards.
         */
        fun newInstance(): FragmentWelcome {
            return FragmentWelcome()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        fragmentView =
            inflater.inflate(
                R.layout.fragment_welcome, container,
                false
            )
        // Reading the arguments here, before onViewCreated, ensures name and email are set by the
        // time setDataToViews runs.
        getDataFromBundle()
        return fragmentView
    }

    private fun getDataFromBundle() {
        // getString returns null for a missing key and getBoolean returns false, so a partial
        // bundle leaves those fields at null or false.
        arguments?.let {
            name = it.getString("name")
            email = it.getString("email")
            token = it.getString("preSignUpToken")
            switchBio = it.getBoolean("preSignUpBio")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: the session manager must exist before checkBioMetric, and the text
        // watchers are added before setDataToViews, so prefilling et_name fires its watcher once
        // and applies the normal style.
        sessionManagerIntialized()
        setClickListeners()
        setOnCheckedChangeListener()
        setTextWatchers()
        setDataToViews()
        checkBioMetric()
    }

    private fun sessionManagerIntialized() {
        // The cast to WelcomeActivity throws if the fragment is hosted by any other activity.
        sessionManager = SessionManager(WeakReference(activity as WelcomeActivity))
    }

    /**
     * Chooses by the canAuthenticate() result. Unavailable or absent hardware hides the
     * fingerprint row and stores false. No enrolled biometrics stores false, makes the switch
     * unclickable and makes a tap on the row explain why. For example, a phone with a sensor but
     * no enrolled fingerprint keeps the row visible, yet tapping it only shows the snackbar.
     */
    private fun checkBioMetric() {
        if (BiometricManager.from(activity as WelcomeActivity)
                .canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
        ) {
            println("Biometric BIOMETRIC_ERROR_HW_UNAVAILABLE")
            requireView().layout_fingerprint.visibility = View.GONE
            sessionManager?.setBiometric(false)
            return
        } else if (BiometricManager.from(activity as WelcomeActivity)
                .canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
        ) {
            println("Biometric BIOMETRIC_ERROR_NO_HARDWARE")
            requireView().layout_fingerprint.visibility = View.GONE
            sessionManager?.setBiometric(false)
            return
        } else if (BiometricManager.from(activity as WelcomeActivity)
                .canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
        ) {
            sessionManager?.setBiometric(false)
            requireView().switch_fingerprint.isClickable = false
            requireView().layout_fingerprint.setOnClickListener {
                AxiaApplication.showErrorSnackbar(
                    requireView().layout_fragment_welcome,
                    "Looks like your Biometrics are not enrolled in your device"
                )
            }
            return
        } else {
            // Reached for any result other than the three checked above, including success; the
            // stored biometric setting is left unchanged here.
            requireView().switch_fingerprint.isClickable = true
        }
    }

    private fun setClickListeners() {
        requireView().btn_add_people.setOnClickListener(this)
        requireView().tv_agree_to_terms_and_conditions.setOnClickListener(this)
        requireView().switch_fingerprint.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                switchBio = true
                println("switchBio $switchBio")
            } else {
                switchBio = false
                println("switchBio $switchBio")
            }
        }
    }

    private fun setOnCheckedChangeListener() {
        // The fragment's onCheckedChanged handles this checkbox, enabling the submit button only
        // while it is checked.
        requireView().checkbox_terms_and_conditions.setOnCheckedChangeListener(this)
    }

    private fun setTextWatchers() {
        // Only afterTextChanged does work. Any edit clears the error look that validateInputFields
        // applied by resetting the background, text colour and hint colour; a hint replaced by an
        // error message is left as is.
        requireView().et_name.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                requireView().et_name.setBackgroundResource(R.drawable.rectangle_shape)
                requireView().et_name.setTextColor(
                    ContextCompat.getColor(
                        requireView().context, R.color.blue
                    )
                )
                requireView().et_name.setHintTextColor(
                    ContextCompat.getColor(requireView().context, R.color.grey)
                )
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // Same reset as for the name field, so a password error look clears on the next keystroke.
        requireView().et_password.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                requireView().et_password.setBackgroundResource(R.drawable.rectangle_shape)
                requireView().et_password.setTextColor(
                    ContextCompat.getColor(
                        requireView().context,
                        R.color.blue
                    )
                )
                requireView().et_password.setHintTextColor(
                    ContextCompat.getColor(
                        requireView().context,
                        R.color.grey
                    )
                )
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // Same reset again, for the confirmation field.
        requireView().et_confirm_password.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                requireView().et_confirm_password.setBackgroundResource(R.drawable.rectangle_shape)
                requireView().et_confirm_password.setTextColor(
                    ContextCompat.getColor(
                        requireView().context,
                        R.color.blue
                    )
                )
                requireView().et_confirm_password.setHintTextColor(
                    ContextCompat.getColor(
                        requireView().context,
                        R.color.grey
                    )
                )
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    private fun setDataToViews() {
        // et_email is prefilled, but it has no watcher and is neither validated nor passed on by
        // this fragment.
        requireView().et_name.setText(name)
        requireView().et_email.setText(email)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // A host that does not implement the listener fails here, at attach time, so the later
            // calls through fragmentInteractionListener have a listener behind them.
            this.fragmentInteractionListener = context as FragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(this.activity.toString() + "  must implement " + FragmentInteractionListener::class.java)
        }
    }

    override fun onClick(v: View?) {
        // v may be null by the interface signature; a null id matches no branch, so nothing
        // happens.
        when (v?.id) {
            R.id.btn_add_people -> {
                // Name and password are passed trimmed, with their case as typed.
                if (validateInputFields()) {
                    fragmentInteractionListener?.setDataInActivity(
                        requireView().et_name.text.trim().toString(),
                        requireView().et_password.text?.trim().toString(),
                        switchBio
                    )
                    // Navigation happens only after the data has been handed to the activity, so
                    // the next step sees the name, password and switchBio.
                    fragmentInteractionListener?.moveToFragment(1)
                }
            }

            R.id.tv_agree_to_terms_and_conditions -> {
                // Opens the terms page in any app that can handle an implicit ACTION_VIEW intent
                // for it.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/terms-of-use"))
                startActivity(intent)
            }
        }
    }

    /**
     * Checks run in this order and stop at the first failure, so only one error shows at a time.
     * Passwords are compared after trimming, so "Secret1" and " Secret1 " count as a match, and
     * "secret1" does not.
     */
    private fun validateInputFields(): Boolean {
        // Whitespace-only input counts as empty, because the text is trimmed before the check.
        if (requireView().et_name.text.trim().isEmpty()) {
            requireView().et_name.setHintTextColor(
                ContextCompat.getColor(
                    requireView().context,
                    R.color.purple
                )
            )
            requireView().et_name.setTextColor(
                ContextCompat.getColor(
                    requireView().context,
                    R.color.purple
                )
            )
            requireView().et_name.setBackgroundResource(R.drawable.edit_text_error_background_2)
            // The message is placed in the hint, which shows because the field is empty; the
            // purple hint colour makes it stand out.
            requireView().et_name.hint = "Name is required."
            return false
        } else if (requireView().et_password.text?.trim()?.isEmpty()!!) {
            requireView().et_password.setHintTextColor(
                ContextCompat.getColor(
                    requireView().context,
                    R.color.purple
                )
            )
            requireView().et_password.setTextColor(
                ContextCompat.getColor(
                    requireView().context,
                    R.color.purple
                )
            )
            requireView().et_password.setBackgroundResource(R.drawable.edit_text_error_background_2)
            requireView().et_password.hint = "Password is required."
            return false
        } else if (requireView().et_password.text?.trim().toString() != requireView().et_confirm_password.text?.trim()
                .toString()
        ) {
            // Hides the keyboard before the snackbar appears; context is cast to Activity for that
            // call.
            AxiaApplication.hideKeyboard((context as Activity?)!!)
            AxiaApplication.showErrorSnackbar(
                requireView().layout_fragment_welcome,
                "Passwords do not match"
            )
            return false
        } else if (requireView().et_password.text?.trim()?.length!! < 6) {
            requireView().et_password.setTextColor(
                ContextCompat.getColor(
                    requireView().context,
                    R.color.purple
                )
            )
            requireView().et_password.setBackgroundResource(R.drawable.edit_text_error_background_2)
            AxiaApplication.showErrorSnackbar(
                requireView().layout_fragment_welcome,
                getString(R.string.password_length_error)
            )
            return false
        } else if (requireView().et_confirm_password.text?.trim()?.isEmpty()!!) {
            requireView().et_confirm_password.setHintTextColor(
                ContextCompat.getColor(
                    requireView().context,
                    R.color.purple
                )
            )
            requireView().et_confirm_password.setTextColor(
                ContextCompat.getColor(
                    requireView().context,
                    R.color.purple
                )
            )
            requireView().et_confirm_password.setBackgroundResource(R.drawable.edit_text_error_background_2)
            requireView().et_confirm_password.hint = "Confirm password is required."
            return false
        } else if (requireView().et_confirm_password.text?.trim()?.length!! < 6) {
            requireView().et_confirm_password.setTextColor(
                ContextCompat.getColor(
                    requireView().context,
                    R.color.purple
                )
            )
            requireView().et_confirm_password.setBackgroundResource(R.drawable.edit_text_error_background_2)
            AxiaApplication.showErrorSnackbar(
                requireView().layout_fragment_welcome,
                getString(R.string.password_length_error)
            )
            return false
        } else if (requireView().et_password.text?.trim().toString() != requireView().et_confirm_password.text?.trim()
                .toString()
        ) {
            AxiaApplication.showErrorSnackbar(
                requireView().layout_fragment_welcome,
                "Passwords do not match"
            )
            return false
        }
        return true
    }

    /**
     * The terms checkbox is the only view that reaches this method. Unchecking it disables the
     * submit button and sets its background to blue_5, so onClick cannot start validation until
     * the terms are accepted again.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            requireView().btn_add_people.isEnabled = true
            requireView().btn_add_people.setBackgroundColor(
                ContextCompat.getColor(
                    requireView().context, R.color.blue
                )
            )
        } else {
            requireView().btn_add_people.isEnabled = false
            requireView().btn_add_people.setBackgroundColor(
                ContextCompat.getColor(
                    requireView().context, R.color.blue_5
                )
            )
        }
    }

}
