package com.evnorio.axiaparticipant.signUp

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseActivity.BaseActivity
import com.evnorio.axiaparticipant.partner.welcome.PartnerWelcomeActivity
import com.evnorio.axiaparticipant.patient.welcome.WelcomeActivity
import com.evnorio.axiaparticipant.resentInviteCode.ActivityResendInviteCode
import com.evnorio.axiaparticipant.signIn.SignInActivity
import com.evnorio.axiaparticipant.utils.NetworkReachability
import kotlinx.android.synthetic.main.activity_sign_up.*

class SignUpActivity : BaseActivity(), View.OnClickListener {

    private var signUpViewModel : SignUpViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        initializeViewModel()
        setClickListeners()
        setTextWatchers()
        inviteCode()
    }

    /**Show message if invite code was re sended succesfully*/
    private fun inviteCode(){
        // This is set only by the caller that resent the invite code, so a normal launch shows no
        // snackbar.
        if (intent != null && intent.getStringExtra("responseOk") == "responseOk"){
            AxiaApplication.showErrorSnackbar(layout_sign_up,"Invite code sent")
        }
    }


    /**
     * This method is responsible for initializing view model object
     * */
    private fun initializeViewModel() {
        signUpViewModel = ViewModelProvider(this).get(SignUpViewModel::class.java)
        signUpViewModel?.signUpSuccessResponse?.observe(this, Observer {
            // The loading indicator is hidden before the type check. A null response is a failure;
            // if the type is neither primary nor secondary, the screen stays put without a message.
            hideLoadingIndicator()
            //response of success sign up
            if (it?.participant?.type?.toLowerCase() == "primary") {
                navigateToPatientWelcomeActivity(
                    it?.participant?.name,
                    it?.participant?.email,it.token)
            } else if (it?.participant?.type?.toLowerCase() == "secondary"){
                navigateToPartnerWelcomeActivity(
                    it?.participant?.name,
                    it?.participant?.email,it.token)
            } else if (it == null) {
                AxiaApplication.showErrorSnackbar(layout_sign_up, "Something went wrong")
            }
        })

        signUpViewModel?.signUpErrorResponse?.observe(this, Observer {
            hideLoadingIndicator()
            if(it!=null) {
                // The observer relies on every posted error carrying a non-null errorMessage.
                AxiaApplication.showErrorSnackbar(layout_sign_up,it.errorMessage!!)
            }
        })
    }

    /**
     * this method is responsible for setting onclick listeners to the TextView and the button,
     * and a touch listener to the invite code field's right drawable.
     * */
    private fun setClickListeners() {
        tv_already_have_account.setOnClickListener(this)
        btn_sign_up.setOnClickListener(this)
        et_invite_code.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event != null) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        // index 2 is the right compound drawable
                        if (event.rawX >= (et_invite_code.right - et_invite_code.compoundDrawables[2].bounds.width())
                        ) {
                            navigateToResendInviteCode()
                            // Returning true consumes the release so the field does not also
                            // handle it; returning false keeps normal text editing.
                            return true
                        }
                    }
                }
                return false
            }
        })
    }

    private fun navigateToResendInviteCode() {
        val intent = Intent(this, ActivityResendInviteCode::class.java)
        startActivity(intent)
    }

    /**
     * This method is responsible for setting text changed listeners
     * */
    private fun setTextWatchers() {
        et_email.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Any edit clears the error look that validateInputFields applied. The text colour
                // is reset too, because an invalid email turns the text purple.
                et_email.setBackgroundResource(R.drawable.rectangle_with_border)
                et_email.setTextColor(getColor(R.color.blue))
                et_email.setHintTextColor(getColor(R.color.blue))
                et_email.hint = "Email Address"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        et_invite_code.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Only the hint colour is reset, because validation marks this field only through
                // its hint.
                et_invite_code.setBackgroundResource(R.drawable.rectangle_with_border)
                et_invite_code.setHintTextColor(getColor(R.color.blue))
                et_invite_code.hint = "Invite Code"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    /**
     * This method overrides onclick method of View.OnClickListener
     * represents view on which clicked action is performed
     * */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_already_have_account -> navigateToSignInActivity()
            R.id.btn_sign_up -> {
                if (validateInputFields()) {
                    signUp()
                }
            }
        }
    }


    /**
     * This method is responsible for network calling to sign up  api.
     * passes the trimmed email address and invitation code to the view model
     * checks network availability by calling NetworkReachability.isNetworkAvailable() method
     * else shows no internet error mesage on the screen.
     * */
    private fun signUp() {
        if (NetworkReachability.isNetworkAvailable(this)) {
            showLoadingIndicator()
            // The trimmed values are sent, which matches what validateInputFields checked.
            signUpViewModel?.signUp(et_email.text.trim().toString(),et_invite_code.text.trim().toString())

        } else {
            // When offline, no loading indicator is shown and no request is made.
            NetworkReachability.showInternetSnackbar(layout_sign_up, this)
        }

    }

    /**
     * This method validates input fields and shows vaalidation error messages.
     * @return returns boolean object.
     * if some required field in empty then error will display below it.
     * */
    private fun validateInputFields(): Boolean {
        // Checks run in order: email present, email valid, invite code present. Only the first
        // failing field is marked, so an invalid email hides a missing invite code until the email
        // is fixed.
        when {
            et_email.text.trim().isNotEmpty() -> {
                return if (AxiaApplication.isValidEmail(et_email.text.trim())) {
                        if (et_invite_code.text.trim().isEmpty()){
                            et_invite_code.setHintTextColor(getColor(R.color.purple))
                            et_invite_code.setBackgroundResource(R.drawable.edit_text_error_background)
                            et_invite_code.hint = "Invite code is required."
                            return false
                        }else{
                            return true
                        }

                } else {
                    // The typed text is kept, so the error shows as purple text rather than a hint
                    // message.
                    et_email.setTextColor(getColor(R.color.purple))
                    et_email.setBackgroundResource(R.drawable.edit_text_error_background)
                    false
                }
            }

            else -> {
                et_email.setHintTextColor(getColor(R.color.purple))
                et_email.setBackgroundResource(R.drawable.edit_text_error_background)
                et_email.hint = "Email address is required."
                return false
            }

        }
    }

    /**
     * This method is responsible for navigating particular user to main screen when participant type is primary.
     * Intent is for launching Patient welcome Activity.
     * put extra is used for sending user data (name, email and pre sign up token) to Patient Welcome activity.
     * this method calls finish() to remove activity from stack.
     * */
    private fun navigateToPatientWelcomeActivity(name:String?, email:String?, preSignUpToken:String?) {
        val intent = Intent(this, WelcomeActivity::class.java)
        intent.putExtra("name",name)
        intent.putExtra("email",email)
        intent.putExtra("preSignUpToken",preSignUpToken)
        startActivity(intent)
        // Sign-up is finished so that Back from the welcome screen does not return here.
        finish()
    }

    private fun navigateToPartnerWelcomeActivity(name:String?, email:String?, preSignUpToken:String?) {
        val intent = Intent(this, PartnerWelcomeActivity::class.java)
        intent.putExtra("name",name)
        intent.putExtra("email",email)
        intent.putExtra("preSignUpToken",preSignUpToken)
        startActivity(intent)
        finish()
    }

    /**
     * Here Intent object is used to redirect user to sign in Activity
     * this method calls finish() to remove activity from stack.
     * */
    private fun navigateToSignInActivity() {
        val intent = Intent(this, SignInActivity::class.java)
        // Notification extras are passed on so that sign-in can continue the same flow. Absent
        // extras arrive there as null, or false for notificationFlow.
        intent.putExtra("userIdNotificationFlow", getIntent().getStringExtra("userIdNotificationFlow"))
        intent.putExtra("groupIdNotificationFlow",getIntent().getStringExtra("groupIdNotificationFlow"))
        intent.putExtra("targetIdNotificationFlow",getIntent().getStringExtra("targetIdNotificationFlow"))
        intent.putExtra("notificationFlow",getIntent().getBooleanExtra("notificationFlow",false))
        startActivity(intent)
        finish()
    }

    /**
     * This method overrides onBackPress method
     * call super class methods of onBackPressed
     * finishes current activity using finish() method
     * */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * This function is responsible for showing the loading indicator view.
     * */
    fun showLoadingIndicator() {
        loading_indicator.visibility = View.VISIBLE
    }


    /**
     * This function is responsible for hiding the loading indicator view
     * */
    fun hideLoadingIndicator() {
        loading_indicator.visibility = View.GONE
    }


}
