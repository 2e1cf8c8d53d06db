/*
 * Lets a user enter an email address to start password recovery and checks it locally before
 * handing it to ViewModelRecoverPassEmail. A tap on the send button checks the trimmed text for
 * blankness and email format, then checks connectivity, shows the loading overlay and calls the
 * view model. The two LiveData observers registered in onActivityCreated hide the overlay again
 * and either move the host on or show a snackbar. All navigation goes through the host activity,
 * captured in onAttach as a FragmentInteractionListener. Error styling set on bad input is undone
 * by the text watcher as soon as the user edits the field.
 */
package com.evnorio.axiaparticipant.recoverPassword

import android.app.Activity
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseFragment.BaseFragment
import com.evnorio.axiaparticipant.data.pojo.responseOk.ResponseOk
import com.evnorio.axiaparticipant.patient.welcome.FragmentInteractionListener
import com.evnorio.axiaparticipant.utils.NetworkReachability

class FragmentRecoverPassEmail : BaseFragment(), View.OnClickListener {
    /**
     * Set in onAttach, where a failed cast throws, so it is non-null once the fragment is
     * attached; before that the safe calls skip navigation.
     */
    private var fragmentInteractionListener:FragmentInteractionListener ?=null
    lateinit var mView: View
    /**
     * Created in onActivityCreated, which runs after onViewCreated, so a tap handled before then
     * finds it null and the safe call sends nothing.
     */
    private var viewModelRecoverPassEmail: ViewModelRecoverPassEmail?=null
    companion object {
        fun newInstance() =
            FragmentRecoverPassEmail()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView=inflater.inflate(R.layout.recover_pass_email_fragment,container,false)
        return mView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProvider(this) scopes the view model to this fragment, so each instance
        // observes its own LiveData.
        viewModelRecoverPassEmail=ViewModelProvider(this).get(ViewModelRecoverPassEmail::class.java)
        // Observers are tied to viewLifecycleOwner, so they are removed with the view and only
        // deliver while it is started, which keeps requireView() inside them from throwing; each
        // first hides the overlay shown in onClick.
        viewModelRecoverPassEmail?.getEmailRecoverySuccessLiveDate()?.observe(
            viewLifecycleOwner, Observer { t ->
                hideLoadingIndicator()
                // A success without a message, or a failure (null), shows a generic snackbar.
                if(t?.message!=null){
                    // Any response with a non-null message counts as accepted.
                    onEmailAccepted(t)
                }
                else{
                    AxiaApplication.showErrorSnackbar(
                        requireView().findViewById<ConstraintLayout>(R.id.layout_email_frag),
                        "Something went wrong"
                    )
                }
            }
        )


        // On the error path the errorMessage is shown when present, otherwise the generic text;
        // the overlay is hidden either way.
        viewModelRecoverPassEmail?.getEmailRecoverySuceessErrorLiveData()?.observe(
            viewLifecycleOwner, Observer { t ->
                hideLoadingIndicator()
                if (t?.errorMessage != null) {
                    AxiaApplication.showErrorSnackbar(
                        requireView().findViewById<ConstraintLayout>(
                            R.id.layout_email_frag
                        ),
                        t.errorMessage!!
                    )
                }
                else{

                    AxiaApplication.showErrorSnackbar(
                        requireView().findViewById<ConstraintLayout>(R.id.layout_email_frag),
                        "Something went wrong"
                    )
                }
            }
        )
    }

    /**
     * Passes 1 to the host's moveToFragment; the response itself is not read.
     */
    private fun onEmailAccepted(t: ResponseOk) {
        fragmentInteractionListener?.moveToFragment(1)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btn_send_email_recovery).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_back).setOnClickListener(this)
        // The watcher clears the error look set in onClick: each change restores the normal
        // background, blue text, blue hint and the "Email" hint, so typing one character after a
        // rejected address turns the field back from purple.
        requireView().findViewById<EditText>(R.id.et_email).addTextChangedListener(object:TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<EditText>(R.id.et_email).setBackgroundResource(R.drawable.rectangle_shape)
                requireView().findViewById<EditText>(R.id.et_email).setTextColor(ContextCompat.getColor(view.context,R.color.blue))
                requireView().findViewById<EditText>(R.id.et_email).setHintTextColor(
                    ContextCompat.getColor(view.context,
                        R.color.blue)
                )
                requireView().findViewById<EditText>(R.id.et_email).setHint("Email")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {

            }


        } )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host must implement FragmentInteractionListener; a failed cast is rethrown with
            // a message naming the interface, so attaching to any other activity fails at once.
            fragmentInteractionListener =context as FragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + "must implement " + FragmentInteractionListener::class.java.name)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_send_email_recovery -> {
                // Checks run in order: text that is blank after trimming, e.g. "   ", gets error
                // styling plus a snackbar; non-blank text that is not a valid address gets only
                // the styling; only a valid address reaches the network check.
                if (requireView().findViewById<EditText>(R.id.et_email).getText().toString().trim().length>0) {
                    if (AxiaApplication.isValidEmail(requireView().findViewById<EditText>(R.id.et_email).getText().trim())) {
                        // The context is cast to Activity, so the host context must be the
                        // activity itself.
                        AxiaApplication.hideKeyboard(requireContext() as Activity)
                        if (NetworkReachability.isNetworkAvailable(requireView().context)) {
                            // The overlay stays visible until one of the observers above calls
                            // hideLoadingIndicator.
                            showLoadingIndicator()
                            // The trimmed text is sent, the same text that passed validation.
                            viewModelRecoverPassEmail?.sendEmailForRecovery(
                                requireView().findViewById<EditText>(
                                    R.id.et_email
                                ).getText().toString().trim()
                            )
                        } else {
                            // With no connectivity nothing is sent and the overlay is never shown.
                            NetworkReachability.showInternetSnackbar(
                                requireView().findViewById<ConstraintLayout>(
                                    R.id.layout_email_frag
                                ), requireView().context
                            )
                        }
                    }
                    else{
                        requireView().findViewById<EditText>(R.id.et_email).setTextColor(ContextCompat.getColor(requireView().context,R.color.purple))
                        requireView().findViewById<EditText>(R.id.et_email).setBackgroundResource(R.drawable.edit_text_error_background_2)

                    }

                }
                else{
                    requireView().findViewById<EditText>(R.id.et_email).setTextColor(ContextCompat.getColor(requireView().context,R.color.purple))
                    requireView().findViewById<EditText>(R.id.et_email).setBackgroundResource(R.drawable.edit_text_error_background_2)
                    AxiaApplication.showErrorSnackbar(requireView().findViewById<ConstraintLayout>(R.id.layout_email_frag),"Email Address is required")
                }
            }
            R.id.iv_back->{
                // Back hides the keyboard and passes 0 to moveToFragment without sending anything.
                AxiaApplication.hideKeyboard(requireContext() as Activity)
                fragmentInteractionListener?.moveToFragment(0)
            }
        }
    }
    /**
     * The overlay is looked up by id on each call, so these helpers may only run while the view
     * exists.
     */
    fun showLoadingIndicator() {
        requireView().findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.VISIBLE
    }
    fun hideLoadingIndicator() {
        requireView().findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.GONE
    }
}
