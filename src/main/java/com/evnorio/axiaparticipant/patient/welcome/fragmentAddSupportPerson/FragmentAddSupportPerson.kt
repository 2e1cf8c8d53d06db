/*
 * Collects an optional support person's name and email and finishes the sign-up begun on earlier
 * welcome screens, using the name, email, token, password and biometric flag passed in the
 * fragment arguments. The two text watchers keep the add button enabled only while both fields
 * hold non-blank text, and the click handler validates the fields before calling the view model.
 * Either button first saves the email and biometric choice through the session manager, then asks
 * the view model to complete sign-up. The view model's success and error live data hide the
 * loading overlay and either hand navigation to the host activity or show an error snackbar.
 */
package com.evnorio.axiaparticipant.patient.welcome.fragmentAddSupportPerson

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseFragment.BaseFragment
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.completeSignUp.CompleteSignUpResponse
import com.evnorio.axiaparticipant.patient.welcome.FragmentInteractionListener
import com.evnorio.axiaparticipant.patient.welcome.WelcomeActivity
import com.evnorio.axiaparticipant.signIn.SignInActivity
import com.evnorio.axiaparticipant.utils.NetworkReachability
import com.evnorio.axiaparticipant.utils.SessionManager

import java.lang.ref.WeakReference

class FragmentAddSupportPerson : BaseFragment(), View.OnClickListener{

    companion object{
        /**
         * Arguments are not set here, so the caller must attach a bundle carrying the keys read in
         * getDataFromBundle.
         */
        fun newInstance() =  FragmentAddSupportPerson()
    }

    /**
     * Created in onActivityCreated; until then completeSignUp's safe call sends nothing.
     */
    private var addSupportPersonViewModel : AddSupportPersonViewModel? = null
    private lateinit var fragmentView : View
    private var sessionManager: SessionManager? = null
    /**
     * These five fields come from the arguments; each missing string key leaves its field null,
     * and a missing boolean key leaves switchBio false.
     */
    private var name : String? =  null
    private var email : String? =  null
    private var token : String? =  null
    private var password : String? =  null
    private var switchBio : Boolean = false
    /**
     * Stays null until validateInputFields passes, so "do this later" sends null for both support
     * person fields unless an earlier validation already filled them.
     */
    private var supportPersonName : String? =  null
    private var supportPersonEmail : String? =  null
    /**
     * Set in onAttach from the host context and used only to move to the sign-in activity.
     */
    private var fragmentInteractionListener: FragmentInteractionListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        fragmentView = inflater.inflate(R.layout.fragment_add_support_person, container, false)
        // Reads arguments before the view is returned, so the fields are ready before any listener
        // installed in onViewCreated can fire.
        getDataFromBundle()
        return fragmentView
    }

    private fun sessionManagerIntialized(){
        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // WelcomeActivity.
        sessionManager = SessionManager(WeakReference(activity as WelcomeActivity))
    }

    private fun getDataFromBundle(){
        arguments?.let{
            name = it.getString("name")
            email = it.getString("email")
            token = it.getString("preSignUpToken")
            password = it.getString("password")
            switchBio = it.getBoolean("preSignUpBio")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so the view!! lookups in the setup methods find the inflated
        // layout.
        sessionManagerIntialized()
        setClickListeners()
        setTextWatchers()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the view model and its pending live data last across
        // configuration changes of the fragment.
        addSupportPersonViewModel = ViewModelProvider(this).get(AddSupportPersonViewModel::class.java)
        addSupportPersonViewModel?.completeSignUpSuccessResponse?.observe(viewLifecycleOwner,
            object : Observer<CompleteSignUpResponse?> {
                // A null response shows a generic snackbar; a non-null response missing either
                // message or participant only hides the overlay and leaves the user on this
                // screen.
                override fun onChanged(t: CompleteSignUpResponse?) {
                    hideLoadingIndicator()
                    t?.let {
                        if(it.message != null && it.participant != null)
                            navigateToSignInActivity()
                    } ?: AxiaApplication.showErrorSnackbar(
                        view!!.findViewById<ConstraintLayout>(R.id.layout_add_support_person),
                        "Something went wrong"
                    )
                }
            })
        addSupportPersonViewModel?.signUpErrorResponse?.observe(viewLifecycleOwner,
            object : Observer<ErrorResponse?> {
                // A null error, or one whose errorMessage is null, only hides the loading overlay.
                override fun onChanged(t: ErrorResponse?) {
                    hideLoadingIndicator()
                    t?.let {
                        if (it.errorMessage != null)
                            AxiaApplication.showErrorSnackbar(
                                view!!.findViewById<ConstraintLayout>(R.id.layout_add_support_person),
                                it.errorMessage!!
                            )
                    }
                }
            })
    }

    private fun navigateToSignInActivity(){
        fragmentInteractionListener?.moveToActivity(SignInActivity::class.java)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Rethrows with the host's name in the message, so a host that does not implement the
            // listener fails at attach time rather than at navigation.
            fragmentInteractionListener = context as FragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement " + FragmentInteractionListener::class.java)
        }
    }

    private fun setClickListeners(){
        // Both views share this fragment's onClick, which tells them apart by id.
        view!!.findViewById<TextView>(R.id.tv_do_this_later).setOnClickListener(this)
        view!!.findViewById<Button>(R.id.btn_add_support_person).setOnClickListener(this)
    }

    private fun setTextWatchers(){
        view!!.findViewById<EditText>(R.id.et_name).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Example: name "Ann" with email "   " trims to empty, so the button is disabled
                // and dimmed until the email has a non-space character.
                if(
                    view!!.findViewById<EditText>(R.id.et_name).text.trim().isNotEmpty() &&
                    view!!.findViewById<EditText>(R.id.et_email).text.trim().isNotEmpty()
                ){
                    view!!.findViewById<Button>(R.id.btn_add_support_person).isEnabled = true
                    view!!.findViewById<Button>(R.id.btn_add_support_person).setBackgroundColor(ContextCompat.getColor(view!!.context, R.color.blue))
                }else{
                    view!!.findViewById<Button>(R.id.btn_add_support_person).isEnabled = false
                    view!!.findViewById<Button>(R.id.btn_add_support_person).setBackgroundColor(ContextCompat.getColor(view!!.context, R.color.blue_5))
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Resets any error styling and hint set by validateInputFields as soon as the user
            // edits the name again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                view!!.findViewById<EditText>(R.id.et_name).setBackgroundResource(R.drawable.rectangle_shape)
                view!!.findViewById<EditText>(R.id.et_name).setTextColor(ContextCompat.getColor(view!!.context, R.color.blue))
                view!!.findViewById<EditText>(R.id.et_name).setHintTextColor(ContextCompat.getColor(view!!.context, R.color.grey))
                view!!.findViewById<EditText>(R.id.et_name).hint = "Full Name"
            }
        })

        // Mirrors the name watcher, so the button state is rechecked whichever field changes.
        view!!.findViewById<EditText>(R.id.et_email).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if(
                    view!!.findViewById<EditText>(R.id.et_name).text.trim().isNotEmpty() &&
                    view!!.findViewById<EditText>(R.id.et_email).text.trim().isNotEmpty()
                ){
                    view!!.findViewById<Button>(R.id.btn_add_support_person).isEnabled = true
                    view!!.findViewById<Button>(R.id.btn_add_support_person).setBackgroundColor(ContextCompat.getColor(view!!.context, R.color.blue))
                }else{
                    view!!.findViewById<Button>(R.id.btn_add_support_person).isEnabled = false
                    view!!.findViewById<Button>(R.id.btn_add_support_person).setBackgroundColor(ContextCompat.getColor(view!!.context, R.color.blue_5))
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                view!!.findViewById<EditText>(R.id.et_email).setBackgroundResource(R.drawable.rectangle_shape)
                view!!.findViewById<EditText>(R.id.et_email).setTextColor(ContextCompat.getColor(view!!.context, R.color.blue))
                view!!.findViewById<EditText>(R.id.et_email).setHintTextColor(ContextCompat.getColor(view!!.context, R.color.blue))
                view!!.findViewById<EditText>(R.id.et_email).hint = "Email"
            }
        })
    }

    override fun onClick(v: View?) {
        // A null view or an unknown id matches no branch and does nothing.
        when(v?.id){
            // Skipping the support person sends the request without validating the fields.
            R.id.tv_do_this_later-> {
                completeSignUp()
            }
            R.id.btn_add_support_person ->{
                if(validateInputFields())
                    completeSignUp()
            }
        }
    }

    private fun completeSignUp(){
        // Without a network the prefs are not written and no request is made; only the internet
        // snackbar is shown.
        if(NetworkReachability.isNetworkAvailable(view!!.context) ){
            showLoadingIndicator()
            // Stores the email and biometric choice before the request is sent, so they are saved
            // whether the call later succeeds or fails.
            setPreSignUpPrefs()
            addSupportPersonViewModel?.completeSignUp(
                name,
                password,
                supportPersonName,
                supportPersonEmail,
                token
            )
        }else{
            NetworkReachability.showInternetSnackbar(
                view!!.findViewById<ConstraintLayout>(R.id.layout_add_support_person),
                view!!.context
            )
        }
    }

    private fun setPreSignUpPrefs(){
        sessionManager?.setPreSiginEmail(email)
        println("sessionManager setPreSiginBiometric switchBio $switchBio}")
        sessionManager?.setPreSiginBiometric(switchBio)
        println("sessionManager setPreSiginBiometric ${sessionManager?.bioMetric}")
    }

    /**
     * Checks name, then email presence, then email format, stopping at the first failure and
     * styling only that field; on success it stores the trimmed values, so " Ann " is sent as
     * "Ann".
     */
    private fun validateInputFields(): Boolean {
        if (view!!.findViewById<EditText>(R.id.et_name).text.trim().isNotEmpty()) {
            if (view!!.findViewById<EditText>(R.id.et_email).text.trim().isNotEmpty()) {
                // Only this branch writes supportPersonName and supportPersonEmail, so a failed
                // format check keeps any values from a previous pass.
                if(AxiaApplication.isValidEmail(view!!.findViewById<EditText>(R.id.et_email).text.trim())) {
                    supportPersonName = view!!.findViewById<EditText>(R.id.et_name).text.trim().toString()
                    supportPersonEmail = view!!.findViewById<EditText>(R.id.et_email).text.trim().toString()
                }else{
                    view!!.findViewById<EditText>(R.id.et_email).setTextColor(ContextCompat.getColor(view!!.context, R.color.purple))
                    view!!.findViewById<EditText>(R.id.et_email).setBackgroundResource(R.drawable.edit_text_error_background_2)
                    return false
                }
            } else {
                view!!.findViewById<EditText>(R.id.et_email).setHintTextColor(ContextCompat.getColor(view!!.context, R.color.purple))
                view!!.findViewById<EditText>(R.id.et_email).setBackgroundResource(R.drawable.edit_text_error_background_2)
                view!!.findViewById<EditText>(R.id.et_email).hint = "Email address is required."
                return false
            }
        } else {
            view!!.findViewById<EditText>(R.id.et_name).setHintTextColor(ContextCompat.getColor(view!!.context, R.color.purple))
            view!!.findViewById<EditText>(R.id.et_name).setTextColor(ContextCompat.getColor(view!!.context, R.color.purple))
            view!!.findViewById<EditText>(R.id.et_name).setBackgroundResource(R.drawable.edit_text_error_background_2)
            view!!.findViewById<EditText>(R.id.et_name).hint = "Name is required."
            return false
        }
        return true
    }

    /**
     * The overlay is shown before the request and hidden by whichever live data observer fires
     * next.
     */
    fun showLoadingIndicator(){
        view!!.findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.VISIBLE
    }

    fun hideLoadingIndicator(){
        view!!.findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.GONE
    }

}
