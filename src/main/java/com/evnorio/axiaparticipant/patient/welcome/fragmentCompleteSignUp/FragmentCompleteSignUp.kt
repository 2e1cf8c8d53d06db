/*
 * Collects the sign-up data passed in the fragment arguments and lets the user finish sign-up or
 * go to the support person step. Arguments are read in onCreateView, the session manager and click
 * listeners are set up in onViewCreated, and the ViewModel and its two observers are created in
 * onActivityCreated. A click on the complete button checks the network, shows the loading
 * indicator and starts the request. The observers hide the indicator, then save the email and
 * biometric flag and move to sign-in, or show an error snackbar.
 */
package com.evnorio.axiaparticipant.patient.welcome.fragmentCompleteSignUp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout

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

class FragmentCompleteSignUp : BaseFragment(), View.OnClickListener {

    private var fragmentInteractionListener: FragmentInteractionListener? = null
    private var fragmentView: View? = null
    private var name: String? = null
    private var email: String? = null
    private var token: String? = null
    private var password: String? = null
    private var viewModelCompleteSignUp: CompleteSignUpViewModel? = null
    private var sessionManager: SessionManager? = null
    private var switchBio: Boolean = false

    companion object {
        fun newInstance(): FragmentCompleteSignUp {
            return FragmentCompleteSignUp()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.fragment_complete_signup, container, false)
        getDataFromBundle()
        return fragmentView
    }

    /**
     * The host activity must be a WelcomeActivity, or this cast throws.
     */
    private fun sessionManagerIntialized() {
        sessionManager =
            SessionManager(WeakReference(activity as WelcomeActivity))
    }

    /**
     * Missing keys leave the string fields null, and a missing preSignUpBio reads as false.
     */
    private fun getDataFromBundle() {
        arguments?.let {
            name = it.getString("name")
            email = it.getString("email")
            token = it.getString("preSignUpToken" )
            password = it.getString("password")
            switchBio = it.getBoolean("preSignUpBio" )
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sessionManagerIntialized()
        setClickListener()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The ViewModel is scoped to this fragment, and both observers use viewLifecycleOwner, so
        // callbacks run only while the view exists and requireView is safe inside them.
        viewModelCompleteSignUp = ViewModelProvider(this)[CompleteSignUpViewModel::class.java]

        viewModelCompleteSignUp?.completeSignUpSuccessResponse?.observe(viewLifecycleOwner,
            Observer<CompleteSignUpResponse?>{ t ->
                hideLoadingIndicator()
                // A non-null message is the success signal. A null response, which a failure
                // posts, shows a generic snackbar.
                if(t?.message != null){
                    // The email and biometric choice are stored in the session before the host is
                    // asked to open SignInActivity.
                    setPreSignUpPrefs()
                    navigateToSignInActivity()
                } else if (t == null) {
                    AxiaApplication.showErrorSnackbar(requireView().findViewById(R.id.layout_complete_sign_up), "Something went wrong")
                }
            })
        viewModelCompleteSignUp?.signUpErrorResponse?.observe(viewLifecycleOwner, Observer< ErrorResponse>{
            hideLoadingIndicator()
            // Only error objects that carry a message reach the user; the indicator is hidden
            // either way.
            if(it?.errorMessage != null){
                AxiaApplication.showErrorSnackbar(requireView().findViewById(R.id.layout_complete_sign_up), it?.errorMessage!!)
            }
        })
    }

    private fun setPreSignUpPrefs() {
        sessionManager?.setPreSiginEmail(email)
        println("sessionManager setPreSiginBiometric switchBio $switchBio}")
        sessionManager?.setPreSiginBiometric(switchBio)
        println("sessionManager setPreSiginBiometric ${sessionManager?.bioMetric}")
    }
    private fun navigateToSignInActivity() {
        fragmentInteractionListener?.moveToActivity(SignInActivity::class.java)
    }

    /**
     * A host that does not implement FragmentInteractionListener makes the fragment fail at attach
     * time with a message naming the host.
     */
    override fun onAttach( context: Context) {
        super.onAttach(context)
        try {
            fragmentInteractionListener =
                context as FragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(
                activity.toString() + " must implement " +
                        FragmentInteractionListener::class.java.toString()
            )
        }
    }

    private fun setClickListener() {
        requireView().findViewById<Button>(R.id.btn_add_support_person).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_complete_sign_up).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            // Moving to the support person step is left to the host through the listener.
            R.id.btn_add_support_person -> fragmentInteractionListener?.moveToFragment(2)
            R.id.btn_complete_sign_up -> completeSignUp()
        }
    }

    private fun completeSignUp(){
        // When offline no request is sent and the loading indicator stays hidden; only the
        // internet snackbar is shown.
        if (NetworkReachability.isNetworkAvailable(requireView().context)) {
            showLoadingIndicator()
            // The indicator shown here is hidden by whichever observer receives the outcome.
            viewModelCompleteSignUp?.completeSignUp(name,password, token)
        } else {
            NetworkReachability.showInternetSnackbar(requireView().findViewById(R.id.layout_complete_sign_up), requireView().context)
        }
    }

     fun showLoadingIndicator() {
        requireView().findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.VISIBLE

    }
     fun hideLoadingIndicator() {
        requireView().findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.GONE

    }

}
