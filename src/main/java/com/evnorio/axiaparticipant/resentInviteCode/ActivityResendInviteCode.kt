/*
 * Collects an email address, checks it on the device, asks the ViewModel to resend an invite code,
 * and reacts to the result. onCreate registers the ViewModel observers first, then the button
 * listener and the text watcher. A tap hides the keyboard, validates the field, checks
 * connectivity, shows the loader and starts the request. Both LiveData observers hide the loader
 * when a value arrives. A non-null success opens SignUpActivity and closes this screen, while a
 * null success or an error message shows a snackbar on layout_invite_code.
 */
package com.evnorio.axiaparticipant.resentInviteCode

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.responseOk.ResponseOk
import com.evnorio.axiaparticipant.signUp.SignUpActivity
import com.evnorio.axiaparticipant.utils.NetworkReachability
import kotlinx.android.synthetic.main.activity_resend_invite_code.*

class ActivityResendInviteCode : AppCompatActivity(),View.OnClickListener {

    // ViewModelProvider keeps the same instance across recreation, and LiveData hands its latest
    // value to a newly registered observer, so a result posted earlier is delivered again after
    // the observers re-register.
    private var viewModelResendInvite:ViewModelResendInvite?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resend_invite_code)
        // Runs before the listeners so the ViewModel exists before any tap; otherwise the ?. call
        // in sendInviteCode would silently send nothing.
        initViewModel()
        setClickListeners()
        setTextWatchers()
    }

    private fun setTextWatchers() {
        et_email.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Restore the normal field style while the user edits the email
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Undoes the purple text or hint and the error background that validateInputFields
                // applies, on the first keystroke after a failed check.
                et_email.setBackgroundResource(R.drawable.rectangle_shape)
                et_email.setTextColor(getColor(R.color.blue))
                et_email.setHintTextColor(getColor(R.color.blue))
            }

            override fun afterTextChanged(s: Editable) {
                Log.e("TextWatcherTest","afterTextChanged:\t"+s)
            }

        })
    }

    private fun setClickListeners() {
        btn_send_email_invite_code.setOnClickListener(this)
    }

    private fun initViewModel()
    {
        viewModelResendInvite = ViewModelProvider(this).get(ViewModelResendInvite::class.java)
        // A null value arrives when the request fails outright or the server's error has no
        // message. The ViewModel posts null then, so this shows a generic error.
        viewModelResendInvite?.fetchResendIniviteCodeSuccess()?.observe(this,
            Observer<ResponseOk> {
                hideLoadingIndicator()
                if(it!=null)
                {
                    navigateToSignUpScreen(it.toString())
                }
                else
                {
                    AxiaApplication.showErrorSnackbar(layout_invite_code,"Something went Wrong")
                }
            })

        viewModelResendInvite?.fetchResendIniviteCodeError()?.observe(this,
            Observer<ErrorResponse> {
                hideLoadingIndicator()
                // An error without a message never reaches this stream, because the ViewModel
                // posts null on the success stream instead.
                if(it?.errorMessage!=null)
                {
                    AxiaApplication.showErrorSnackbar(layout_invite_code,it.errorMessage!!)
                }
            })

    }
    // finish() after startActivity removes this screen from the back stack, so Back from sign-up
    // does not return here.
    private fun navigateToSignUpScreen(responseOk: String) {
        val intent = Intent(this, SignUpActivity::class.java)
        val data = "ActivityResendInviteCode"
        System.out.println("SignUpActivity :$data")
        intent.putExtra("responseOk","responseOk")
        startActivity(intent)
        finish()
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so nothing happens.
        when(v?.id)
        {
            R.id.btn_send_email_invite_code ->
            {
                AxiaApplication.hideKeyboard(this)
                if(validateInputFields())
                {
                    sendInviteCode()
                }
            }
        }

    }

    private fun sendInviteCode() {

        // Connectivity is checked before the loader is shown, so with no network the loader never
        // appears and no request is made.
        if(NetworkReachability.isNetworkAvailable(this))
        {
            showLoadingIndicator()
            viewModelResendInvite?.sendEmailForResendInvite(et_email.text.trim().toString())
        }
        else
        {
            NetworkReachability.showInternetSnackbar(
                layout_invite_code,
                this
            )
        }
    }

    // Returns true only for a non-blank, valid email. For "   ", the trimmed length is 0, so the
    // hint becomes "Email address is required." in purple. For non-empty text that is not a valid
    // email, the text itself turns purple. Both failing cases set the error background, which the
    // text watcher clears on the next edit.
    private fun validateInputFields(): Boolean {
        if((et_email.text.trim()).length>0)
        {
            if(AxiaApplication.isValidEmail(et_email.text.trim()))
            {
                return true
            }
            else
            {
                et_email.setTextColor(getColor(R.color.purple))
                et_email.setBackgroundResource(R.drawable.edit_text_error_background)
                return false
            }

        }
        else
        {

            et_email.setHintTextColor(getColor(R.color.purple))
            et_email.setBackgroundResource(R.drawable.edit_text_error_background)
            et_email.hint = "Email address is required."
        }
        return false
    }

    fun showLoadingIndicator()
    {
        loading_indicator.visibility = View.VISIBLE
    }

    fun hideLoadingIndicator()
    {
        loading_indicator.visibility = View.GONE
    }
}
