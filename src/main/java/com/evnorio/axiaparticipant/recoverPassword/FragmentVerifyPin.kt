/*
 * Second recovery step: collects a 4-character code in a PinView and verifies it, together with
 * the email from the fragment arguments, through ViewModelVerifyPin. onActivityCreated reads the
 * email, creates the view model and registers its success and error observers. onClick checks the
 * input and connectivity, shows the loading overlay and calls sendVerifyPinRecovery. A success
 * with a message passes 2 to the host's moveToFragment, and back passes 0, the same value the
 * email screen's back uses.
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
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.chaos.view.PinView
import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseFragment.BaseFragment
import com.evnorio.axiaparticipant.data.pojo.responseOk.ResponseOk
import com.evnorio.axiaparticipant.patient.welcome.FragmentInteractionListener
import com.evnorio.axiaparticipant.utils.NetworkReachability

class FragmentVerifyPin : BaseFragment(), View.OnClickListener {
    /**
     * Null until onActivityCreated reads the arguments; stays null when there are none and becomes
     * "" when the key is missing.
     */
    var email:String?=null
    private var fragmentInteractionListener: FragmentInteractionListener? =null
    companion object {

        fun newInstance() =
            FragmentVerifyPin()
    }
    private var viewModelVerifyPin: ViewModelVerifyPin?=null
    lateinit var mView: View
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView=inflater.inflate(R.layout.recover_pass_code_fragment,container,false)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        // mView is the view onCreateView returned, so it is the same object as view here.
        mView.findViewById<Button>(R.id.btn_send_recovery_pin).setOnClickListener(this)
        mView.findViewById<TextView>(R.id.tv_resend_recovery).setOnClickListener(this)
        mView.findViewById<PinView>(R.id.pin_view).setOnClickListener(this)
        mView.findViewById<View>(R.id.iv_back).setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        arguments?.let {
            // The key comes from a string resource, so the caller must store the email under that
            // same resource string.
            email=it.getString(resources.getString(R.string.key_email),"")
        }
        viewModelVerifyPin=ViewModelProvider(this).get(ViewModelVerifyPin::class.java)
        viewModelVerifyPin?.getVerifyPinSuccessLiveData()?.observe(
            viewLifecycleOwner, Observer { t ->
                hideLoadingIndicator()
                if(t?.message!=null){
                    onPinVerified(t)

                }
                else{
                    AxiaApplication.showErrorSnackbar(
                        requireView().findViewById<RelativeLayout>(
                            R.id.layout_verify_pass_frag
                        ),
                        "Something went wrong"
                    )

                }
            }
        )
        // Unlike on the email screen, an error without errorMessage shows nothing, though the
        // overlay is still hidden.
        viewModelVerifyPin?.getVerifyPinErrorLiveData()?.observe(
            viewLifecycleOwner, Observer { t ->
                hideLoadingIndicator()
                if (t?.errorMessage != null) {
                    AxiaApplication.showErrorSnackbar(
                        requireView().findViewById<RelativeLayout>(
                            R.id.layout_verify_pass_frag
                        ),
                        t.errorMessage!!
                    )
                }


            }
        )
        }

    /**
     * Passes 2 to moveToFragment; the response itself is not read.
     */
    private fun onPinVerified(t: ResponseOk) {
        fragmentInteractionListener?.moveToFragment(2)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host must implement FragmentInteractionListener, otherwise attaching throws.
            fragmentInteractionListener =context as FragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + "must implement " + FragmentInteractionListener::class.java.name)
        }
    }


    override fun onClick(v: View) {
        when(v.id){
            R.id.btn_send_recovery_pin->{
                // Needs exactly 4 characters and a non-empty email, e.g. "123" fails and "1234"
                // passes; the length uses the untrimmed text while the trimmed text is sent, and a
                // missing email takes the same else branch as a short pin.
                if(requireView().findViewById<PinView>(R.id.pin_view).getText().toString().length==4 && email!=null && email!=""){
                    AxiaApplication.hideKeyboard(requireContext() as Activity)
                    if(NetworkReachability.isNetworkAvailable(requireView().context)){
                        showLoadingIndicator()
                        // The cast holds because the condition above already required email to be
                        // non-null.
                        viewModelVerifyPin?.sendVerifyPinRecovery(email as String,
                            requireView().findViewById<PinView>(R.id.pin_view).getText().toString().trim())
                    }
                    else{
                        NetworkReachability.showInternetSnackbar(requireView().findViewById<RelativeLayout>(
                            R.id.layout_verify_pass_frag),requireView().context)
                    }

                }
                else{
                    // The label is hidden again only by the resend tap below.
                    requireView().findViewById<TextView>(R.id.tv_input_pin_error).visibility=View.VISIBLE
                    AxiaApplication.hideKeyboard(requireContext() as Activity)
                }




            }
            // Resend only hides the pin error label.
            R.id.tv_resend_recovery->{
                requireView().findViewById<TextView>(R.id.tv_input_pin_error).visibility=View.GONE

            }

            R.id.iv_back->{

                // Unlike on the email screen, back here leaves the keyboard as it is.
                fragmentInteractionListener?.moveToFragment(0)
            }
        }
    }
    /**
     * The overlay is looked up in the current view, so it may only be toggled while the view
     * exists.
     */
    fun showLoadingIndicator() {
        requireView().findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.VISIBLE
    }

    fun hideLoadingIndicator() {
        requireView().findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.GONE
    }
}
