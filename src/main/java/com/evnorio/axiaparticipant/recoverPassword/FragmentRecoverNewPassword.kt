/*
 * Lets the user set a new password during password recovery. The email and pin come from the
 * fragment arguments, and the two password fields are checked locally before the new password goes
 * out through the ViewModel. Two LiveData streams report the result. On success with a message,
 * the trimmed password is encrypted into the session and the host is asked to open SignInActivity.
 * The host supplies the listener in onAttach, clicks are wired in onViewCreated, and
 * onActivityCreated reads the arguments and registers the observers. The loading indicator shown
 * before a request is hidden by whichever observer fires.
 */
package com.evnorio.axiaparticipant.recoverPassword

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseFragment.BaseFragment
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.responseOk.ResponseOk
import com.evnorio.axiaparticipant.patient.welcome.FragmentInteractionListener
import com.evnorio.axiaparticipant.signIn.SignInActivity
import com.evnorio.axiaparticipant.utils.AESUtils
import com.evnorio.axiaparticipant.utils.NetworkReachability
import com.evnorio.axiaparticipant.utils.SessionManager
import com.google.android.material.textfield.TextInputEditText
import java.lang.ref.WeakReference

class FragmentRecoverNewPassword : BaseFragment(), View.OnClickListener {

    /**
     * Assigned in onCreateView; later code reaches the same root through requireView().
     */
    lateinit var mView: View
    /**
     * Stays null when the fragment has no arguments; becomes "" when arguments exist but lack the
     * key.
     */
    var email: String? = null
    var code: String? = null

    // ViewModels and View Interaction
    private lateinit var viewModelRecoverNewPassword: ViewModelRecoverNewPassword

    /**
     * Taken from the host context in onAttach; calls go through ?. so a missing listener skips
     * navigation instead of throwing.
     */
    private var fragmentInteractionListener: FragmentInteractionListener? = null

    companion object {
        /**
         * Returns a fragment with no arguments, so email and code are only filled if the caller
         * sets arguments afterwards.
         */
        fun newInstance(): FragmentRecoverNewPassword {
            return FragmentRecoverNewPassword()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.recover_new_password_fragment, container, false)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both views route to onClick, which tells them apart by id.
        mView.findViewById<Button>(R.id.btn_send_request).setOnClickListener(this)
        mView.findViewById<View>(R.id.tv_back).setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Argument keys are read from string resources, so the sender must use the same resource
        // strings for the values to be found.
        val args = this.arguments
        if (args != null) {
            email = args.getString(resources.getString(R.string.key_email), "")
            code = args.getString(resources.getString(R.string.key_pin), "")
        }

        // Init ViewModel
        viewModelRecoverNewPassword = ViewModelProvider(this).get(ViewModelRecoverNewPassword::class.java)

        // Init LiveData
        viewModelRecoverNewPassword.getNewPasswordSuccessLiveData().observe(viewLifecycleOwner,
            object : Observer<ResponseOk> {
                override fun onChanged(responseOk: ResponseOk?) {
                    // Hides the indicator that onClick showed before sending.
                    hideLoadingIndicator()

                    // A response without a message is not treated as success, so the user stays on
                    // this screen; a failure (null) shows a generic snackbar.
                    responseOk?.let {
                        if (it.message != null) {
                            onPasswordReset(it)
                        }
                    } ?: AxiaApplication.showErrorSnackbar(requireView().
                        findViewById<ConstraintLayout>(R.id.layout_fragment_new_password), "Something went wrong")
                }
            })

        viewModelRecoverNewPassword.getNewPasswordErrorLiveData().observe(viewLifecycleOwner,
            object : Observer<ErrorResponse> {
                // A null error, or one without a message, only hides the indicator and shows
                // nothing.
                override fun onChanged(errorResponse: ErrorResponse?) {
                    hideLoadingIndicator()

                    errorResponse?.let {
                        if (it.errorMessage != null) {
                            AxiaApplication.showErrorSnackbar(requireView().
                            findViewById<ConstraintLayout>(R.id.layout_fragment_new_password),
                                it.errorMessage!!)
                        }
                    }

                }
            })
    }


    /**
     * The password is read from et_password when the response arrives, not when it was sent, and
     * is trimmed the same way as in validation.
     */
    private fun onPasswordReset(responseOk: ResponseOk?) {
        // Encrypt the password and store it in the session
        val sessionManager = SessionManager(WeakReference(context as Activity))
        val encryptedPassword = AESUtils.encrypt(requireView().findViewById<TextInputEditText>(R.id
            .et_password).text?.trim().toString())
        // The encrypted value is stored before navigation so the session holds it by the time
        // SignInActivity is opened.
        sessionManager.setUserPasswordEncrypt(encryptedPassword)

        // Move to SignInActivity
        fragmentInteractionListener?.moveToActivityPasswordRe(SignInActivity::class.java)
    }



    /**
     * Dispatches on the clicked view's id; ids other than the two below are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_send_request -> {
                // Validation runs before the connectivity check, so invalid input never reaches
                // the network code.
                if(validateInputFields()){
                    // Hide keyboard after button click
                    AxiaApplication.hideKeyboard(context as Activity)

                    // When offline, no indicator is shown and no request is made; only the
                    // internet snackbar appears.
                    if (NetworkReachability.isNetworkAvailable(requireView().context)) {
                        showLoadingIndicator()
                        // Sends the confirm field's text. Validation has made it equal to the
                        // password after trimming; for example, "  abc123 " and "abc123" both
                        // become "abc123".
                        viewModelRecoverNewPassword.sendNewPassword(email.toString().trim(),
                            code.toString().trim(), requireView().findViewById<TextInputEditText>(R.id
                                .et_confirm_password).text.toString().trim())
                    } else {
                        // No internet connection
                        NetworkReachability.showInternetSnackbar(requireView().findViewById<ConstraintLayout>
                            (R.id.layout_fragment_new_password),
                            requireView().context)
                    }
                }
            }
            R.id.tv_back -> {
                // Hands navigation back to the host with the value 0; no request is made.
                fragmentInteractionListener?.moveToFragment(0)
            }
        }
    }

    /**
     * Returns true only when both fields, trimmed, are equal and at least 6 characters long.
     * Every failure path hides the keyboard and returns false.
     */
    private fun validateInputFields(): Boolean {
        // A mismatch is checked first, so it wins over a length error. Case counts, so "Secret1"
        // and "secret1" do not match.
        if (requireView().findViewById<TextInputEditText>(R.id.et_password).text?.trim().toString() !=
            requireView().findViewById<TextInputEditText>(R.id.et_confirm_password).text?.trim().toString()) {
            AxiaApplication.hideKeyboard(context as Activity)
            AxiaApplication.showErrorSnackbar(requireView().findViewById<ConstraintLayout>
                (R.id.layout_fragment_new_password), "Passwords do not match")
        } else {
            // Length is measured after trimming: "abc12" (5) fails with the length snackbar, while
            // "  abc123  " trims to 6 and passes.
            if (requireView().findViewById<TextInputEditText>(R.id.et_password).text?.trim()?.length!! >= 6) {
                // An empty confirm field shows no snackbar; the field itself is marked instead
                // through its hint, colours and background.
                if (requireView().findViewById<TextInputEditText>(R.id.et_confirm_password)
                        .text?.trim()?.length!! > 0) {
                    // A confirm field of 1 to 5 characters after trimming gets purple text, the
                    // error background and the length snackbar.
                    if (requireView().findViewById<TextInputEditText>(R.id.et_confirm_password)
                            .text?.trim()?.length!! >= 6) {
                        val password = requireView().findViewById<TextInputEditText>(R.id.et_password)
                            .text?.trim().toString()
                        val confirm = requireView().findViewById<TextInputEditText>(R.id.et_confirm_password)
                            .text?.trim().toString()
                        // Repeats the equality already checked above.
                        if (password == confirm) {
                            // Hide keyboard after button click
                            AxiaApplication.hideKeyboard(context as Activity)
                            // This is the only path that returns true, and it lets onClick go on
                            // to the network check.
                            return true
                        } else {
                            // Hide keyboard after button click
                            AxiaApplication.hideKeyboard(context as Activity)
                            AxiaApplication.showErrorSnackbar(requireView().findViewById<ConstraintLayout>
                                (R.id.layout_fragment_new_password), "Passwords do not match")
                        }
                    } else {
                        // Hide keyboard after button click
                        AxiaApplication.hideKeyboard(context as Activity)
                        // Nothing in this fragment restores the original text colour or
                        // background, so the error styling stays after the user fixes the input.
                        requireView().findViewById<TextInputEditText>(R.id.et_confirm_password)
                            .setTextColor(ContextCompat.getColor(requireView().
                            context, R.color.purple))
                        requireView().findViewById<TextInputEditText>(R.id.et_confirm_password)
                            .setBackgroundResource(R.drawable.edit_text_error_background_2)
                        AxiaApplication.showErrorSnackbar(requireView().findViewById<ConstraintLayout>
                            (R.id.layout_fragment_new_password),
                            getString(R.string.password_length_error))
                    }
                } else {
                    // Hide keyboard after button click
                    AxiaApplication.hideKeyboard(context as Activity)
                    requireView().findViewById<TextInputEditText>(R.id.et_confirm_password)
                        .setHintTextColor(ContextCompat.getColor(requireView().context, R.color.purple))
                    requireView().findViewById<TextInputEditText>(R.id.et_confirm_password)
                        .setTextColor(ContextCompat.getColor(requireView().context, R.color.purple))
                    requireView().findViewById<TextInputEditText>(R.id.et_confirm_password)
                        .setBackgroundResource(R.drawable.edit_text_error_background_2)
                    // The hint only shows while the field is empty, which is exactly when this
                    // branch runs.
                    requireView().findViewById<TextInputEditText>(R.id.et_confirm_password)
                        .setHint("Confirm password is required.")
                }
            } else {
                // Hide keyboard after button click
                AxiaApplication.hideKeyboard(context as Activity)
                // The password itself is under 6 characters after trimming; the confirm field gets
                // no error styling on this path.
                AxiaApplication.showErrorSnackbar(requireView().findViewById<ConstraintLayout>
                    (R.id.layout_fragment_new_password), getString(R.string.password_length_error))
            }
        }
        // Every failure branch falls through to here after showing its own message or styling.
        return false
    }


    /**
     * The host context must implement FragmentInteractionListener; otherwise attaching throws a
     * ClassCastException whose message names the interface.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            fragmentInteractionListener= context as FragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + "must implement " + FragmentInteractionListener::class.java.name)
        }
    }

    /**
     * Called just before a request is sent; the view with this id must be a RelativeLayout or the
     * lookup fails.
     */
    fun showLoadingIndicator() {
        requireView().findViewById<RelativeLayout>(R.id.loading_indicator)
            .visibility = View.VISIBLE
    }

    /**
     * Called first in both observers, so the indicator is hidden whether the request succeeds,
     * fails or returns null.
     */
    fun hideLoadingIndicator() {
        requireView().findViewById<RelativeLayout>(R.id.loading_indicator)
            .visibility = View.GONE
    }
}
