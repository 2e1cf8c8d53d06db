/*
 * Lets a partner participant edit their profile. The profile from the launching intent is shown
 * once the state and stage lists have loaded, and saving sends the edits through
 * EditProfileViewModel. Loading is chained through observers set up in initViewModel: the states
 * response fills the state spinner and then requests stages. The stages response fills the stage
 * spinner and only then calls setDataToViews, so both spinners have adapters before stored values
 * are matched. API errors show a snackbar, and a forbidden or unauthorized status sends the user
 * to sign-in.
 */
package com.evnorio.axiaparticipant.partner.profileEditActivity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseActivity.BaseActivity
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.partnerProfile.PartnerProfileResponse
import com.evnorio.axiaparticipant.data.pojo.patientProfile.Stage
import com.evnorio.axiaparticipant.data.pojo.patientProfile.StagesResponse
import com.evnorio.axiaparticipant.data.pojo.states.StatesResponse
import com.evnorio.axiaparticipant.partner.profileActivity.PartnerProfileActivity
import com.evnorio.axiaparticipant.patient.profile.profileEditActivity.EditProfileViewModel
import com.evnorio.axiaparticipant.patient.profile.profileEditActivity.StagesAdapter
import com.evnorio.axiaparticipant.utils.AppConst
import com.evnorio.axiaparticipant.utils.NetworkReachability
import com.evnorio.axiaparticipant.utils.SessionManager
import com.google.gson.JsonObject

import java.lang.ref.WeakReference

class PartnerProfileEditActivity : BaseActivity(), View.OnClickListener {

    /**
     * Manage user session
     */
    var sessionManager: SessionManager? = null

    /**
     * Provides ViewModel for edit profile API calls.
     */
    var editProfileViewModel: EditProfileViewModel? = null
    var errorResponse: ErrorResponse? = null

    private var statesList = ArrayList<String>()
    private var stagesList = ArrayList<Stage>()

    var partnerProfileResponse: PartnerProfileResponse? = null

    /**
     * Observers are registered before fetchStatesFromServer starts the chain of requests, and
     * partnerProfileResponse is read from the intent before that chain can reach setDataToViews.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_edit)
        sessionManager = SessionManager(WeakReference(this))
        initViewModel()
        setClickListeners()
        getDataFromIntent()
        fetchStatesFromServer()
    }

    /**
     * Starts the first of the two chained loads. With no network only a snackbar is shown and
     * nothing is requested, so neither the stages load nor setDataToViews, which both follow the
     * states response, runs from here.
     */
    private fun fetchStatesFromServer() {
        if(NetworkReachability.isNetworkAvailable(this))
        {
            editProfileViewModel?.fetchStates()
        }else{
            NetworkReachability.showInternetSnackbar(this.findViewById(R.id.layout_edit_profile), this)
        }
    }

    /**
     * Copies the stored profile into the form, and does nothing when no profile arrived in the
     * intent. It must run after both spinner adapters are set, because it picks each spinner's
     * selection by scanning the adapter's items.
     */
    private fun setDataToViews() {
        if(partnerProfileResponse != null)
        {
            this.findViewById<EditText>(R.id.et_name).setText(
                partnerProfileResponse?.participant?.name
            )
            this.findViewById<EditText>(R.id.et_email).setText(partnerProfileResponse?.participant?.email)
            if (partnerProfileResponse?.participant?.address != null) {
                // A missing part is shown, and saved back, as empty rather than as the text "null".
                val zip = partnerProfileResponse?.participant?.address?.zip.orEmpty()
                val street = partnerProfileResponse?.participant?.address?.streetAddress.orEmpty()
                val city = partnerProfileResponse?.participant?.address?.city.orEmpty()
                this.findViewById<EditText>(R.id.et_address).setText(
                    street
                )
                this.findViewById<EditText>(R.id.et_country).setText(
                    city
                )
                this.findViewById<EditText>(R.id.et_postal_code).setText(
                    zip
                )
            } else {
                this.findViewById<EditText>(R.id.et_address).setText("")
                this.findViewById<EditText>(R.id.et_country).setText("")
                this.findViewById<EditText>(R.id.et_postal_code).setText("")
            }
            // The surgery date is shown in MM/dd/yyyy form, and prepareRequestBody reads this same
            // text back and converts it before sending.
            this.findViewById<TextView>(R.id.tv_surgery_date).setText(
                AxiaApplication.formatUTCDateTime(partnerProfileResponse?.participant?.dateOfSurgery, "MM/dd/yyyy")
            )
            // States are matched after lower-casing both sides, so a stored code "ca" selects an
            // item "CA". With no stored state, newValue is null and nothing matches, so the
            // spinner keeps position 0, the "None" entry added by initSpinnerState.
            for (i in 0 until this.findViewById<Spinner>(R.id.spinner_state_partner).count) {
                val value =
                    this.findViewById<Spinner>(R.id.spinner_state_partner).getItemAtPosition(i)
                        .toString().toLowerCase()
                val newValue =
                    partnerProfileResponse?.participant?.address?.state?.toLowerCase()
                if (value == newValue) {
                    this.findViewById<Spinner>(R.id.spinner_state_partner).setSelection(i)
                    break
                }
            }
            // Each item is cast to Stage, which holds because initSpinnerStage sets a
            // StagesAdapter over Stage objects. Names are compared ignoring case, and if none
            // matches the spinner keeps its first item.
            for (i in 0 until this.findViewById<Spinner>(R.id.spinner_stage).count) {
                val stage = this.findViewById<Spinner>(R.id.spinner_stage)
                    .getItemAtPosition(i) as Stage
                val value = stage.name
                val newValue = partnerProfileResponse?.participant?.stage?.name
                if (value.equals(newValue, true)) {
                    this.findViewById<Spinner>(R.id.spinner_stage).setSelection(i)
                    break
                }
            }
        }
    }


    /**
     * Reads the profile placed under "profileResponse". If it is absent, partnerProfileResponse
     * stays null and setDataToViews leaves the form empty.
     */
    private fun getDataFromIntent() {
        if(intent != null){
            this.partnerProfileResponse = intent.getParcelableExtra("profileResponse")
        }
    }

    private fun setClickListeners() {
        this.findViewById<TextView>(R.id.tv_save).setOnClickListener(this)
        this.findViewById<TextView>(R.id.tv_cancel).setOnClickListener(this)
    }

    /**
     * Registers four observers with this activity as lifecycle owner, so they stop delivering once
     * it is destroyed. Each callback hides the loading indicator first, whatever the outcome.
     */
    private fun initViewModel() {
        editProfileViewModel = ViewModelProvider(this).get(EditProfileViewModel::class.java)
        editProfileViewModel?.statesSuccessResponse?.observe(this, object: Observer<StatesResponse>{
            override fun onChanged(response: StatesResponse?) {
                hideLoadingIndicator()
                // Only a response carrying both a message and a states list fills the spinner and
                // goes on to the stages request. Otherwise the chain stops here without a
                // snackbar.
                if((response != null) && response.message != null && response.states != null){
                    response.states?.forEach {
                        statesList.add(it?.stateCode.toString())

                    }
                    initSpinnerState(statesList)
                    fetchStagesFromServer()
                }
            }

        })
        editProfileViewModel?.updateParnterProfileSuccess?.observe(this, Observer {
            hideLoadingIndicator()
            // Success is judged by a non-null message. Any other reply shows a generic error
            // snackbar and keeps the form open.
            if(it?.message != null)
            navigateToProfileActivityUpdated()
            else AxiaApplication.showErrorSnackbar(findViewById<ConstraintLayout>(R.id.layout_edit_profile), "Something went wrong")
        })
        editProfileViewModel?.stagesSuccessResponse?.observe(this, object: Observer<StagesResponse>{
            override fun onChanged(response: StagesResponse?) {
                hideLoadingIndicator()
                // setDataToViews runs only here, once both spinners are populated.
                if(response?.stages != null){
                    stagesList.addAll(response.stages!!)
                    initSpinnerStage(response.stages!!)
                    setDataToViews()
                }
                else AxiaApplication.showErrorSnackbar(findViewById<ConstraintLayout>(R.id.layout_edit_profile), "Something went wrong")

            }
        })
        editProfileViewModel?.editProfileErrorResponse?.observe(this, object :
            Observer<ErrorResponse> {
            override fun onChanged(apiError: ErrorResponse?) {
                hideLoadingIndicator()
                // The message snackbar and the sign-in redirect are independent: a forbidden or
                // unauthorized status still redirects through navigateToSignInActivityUnAuth when
                // no message came back.
                if(apiError?.errorMessage != null){
                    AxiaApplication.showErrorSnackbar(findViewById<ConstraintLayout>(R.id.layout_edit_profile), apiError.errorMessage!!)
                }
                if ((apiError?.statusCode == AppConst.FORBIDDEN) || (apiError?.statusCode == AppConst.UNAUTHORIZED)) {
                    navigateToSignInActivityUnAuth()
                }
            }

        })
    }

    /**
     * The stage spinner is shown read-only, with clicks and enabling turned off, and
     * prepareRequestBody takes the stage from the loaded profile. The list is cast to ArrayList
     * for StagesAdapter, so a different List type would throw ClassCastException.
     */
    private fun initSpinnerStage(stagesList: List<Stage>) {
        val stagesAdapter = StagesAdapter(this, stagesList as ArrayList<Stage>)
        this.findViewById<Spinner>(R.id.spinner_stage).isClickable = false
        this.findViewById<Spinner>(R.id.spinner_stage).isEnabled = false
        this.findViewById<Spinner>(R.id.spinner_stage).adapter = stagesAdapter
    }

    /**
     * CLEAR_TOP with SINGLE_TOP removes activities above an existing PartnerProfileActivity and
     * hands it this intent with isUpdated set, instead of stacking a new copy. This screen then
     * finishes.
     */
    private fun navigateToProfileActivityUpdated() {
        val i = Intent(this, PartnerProfileActivity::class.java)
        i.putExtra("isUpdated", true)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(i)
        finish()
    }

    /**
     * Called only from the states observer, so stages are requested only after the state list is
     * in place.
     */
    private fun fetchStagesFromServer() {
        if(NetworkReachability.isNetworkAvailable(this))
        {
            showLoadingIndicator()
            editProfileViewModel?.fetchStages()
        }else{
            NetworkReachability.showInternetSnackbar(this.findViewById(R.id.layout_edit_profile), this)
        }
    }

    fun showLoadingIndicator() {
        this.findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.VISIBLE
    }

    fun hideLoadingIndicator() {
        this.findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.GONE

    }
    /**
     * The transition override right after finishing replaces the default exit animation with a
     * slide out upward.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_out_up)
    }

    /**
     * Inserts "None" at position 0 of the list passed in, which is the statesList field itself,
     * before wrapping it in an ArrayAdapter. prepareRequestBody turns that choice back into an
     * empty state.
     */
    private fun initSpinnerState(statesList: ArrayList<String>) {
        statesList.add(0, "None")
        val stateAdapter =
            ArrayAdapter<String>(this, R.layout.spinner_state_item, statesList)
        this.findViewById<Spinner>(R.id.spinner_state_partner).adapter = stateAdapter
    }


    /**
     * Cancel closes the screen with a slide-down animation and sends nothing, while save goes
     * through validation first.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_cancel ->
            {
                finish()
                overridePendingTransition(R.anim.stay, R.anim.slide_down)
            }
            R.id.tv_save -> prepareRequestBody()
        }
    }

    /**
     * Nothing is built or sent unless validateInputFields passes. Name, stage id and surgery date
     * go at the top level, the address fields go in a nested object, and every key name comes from
     * string resources.
     */
    private fun prepareRequestBody() {
        if(validateInputFields())
        {
            val name = this.findViewById<EditText>(R.id.et_name).text.toString().trim()
            val address = this.findViewById<EditText>(R.id.et_address).text.toString().trim()
            val city = this.findViewById<EditText>(R.id.et_country).text.toString().trim()
            val state = this.findViewById<Spinner>(R.id.spinner_state_partner).selectedItem.toString()
            val postal = this.findViewById<EditText>(R.id.et_postal_code).text.toString()
            // Stage comes from the loaded profile rather than the disabled spinner, so it is sent
            // unchanged. With no profile, the stage id property is added as null.
            val stage = partnerProfileResponse?.participant?.stage
            val dateOfSurgery = this.findViewById<TextView>(R.id.tv_surgery_date).text.toString()
            val requestBody = JsonObject()
            requestBody.addProperty(resources.getString(R.string.key_name), name)
            requestBody.addProperty(resources.getString(R.string.key_stage), stage?.id)
            requestBody.addProperty(resources.getString(R.string.key_date_of_surgery), AxiaApplication.convertDateToAnotherFormat(dateOfSurgery))

            val addressObject = JsonObject()
            addressObject.addProperty(resources.getString(R.string.key_street_address), address)
            addressObject.addProperty(resources.getString(R.string.key_city), city)
            // The "None" placeholder, compared ignoring case, is sent as an empty string.
            addressObject.addProperty(resources.getString(R.string.key_state), if(state.equals("None", true)) "" else state)
            addressObject.addProperty(resources.getString(R.string.key_zip), postal)
            requestBody.add(resources.getString(R.string.key_address_object), addressObject)
            // The network is checked only after the body is built. When offline, a snackbar is
            // shown and the edits stay on screen for another try.
            if(NetworkReachability.isNetworkAvailable(this))
            {
                showLoadingIndicator()
                editProfileViewModel?.updateParnterProfile(requestBody)
            }else{
                NetworkReachability.showInternetSnackbar(this.findViewById(R.id.layout_edit_profile), this)
            }

        }

    }

    /**
     * A name that is empty after trimming fails the check. The field then gets the error
     * background, a purple hint colour and the hint "Name is required.", and no other field is
     * checked.
     */
    private fun validateInputFields(): Boolean {
        if(this.findViewById<EditText>(R.id.et_name).text.trim().isNotEmpty()){

            return true
        }else{
            this.findViewById<EditText>(R.id.et_name).setHintTextColor(getColor(R.color.purple))
            this.findViewById<EditText>(R.id.et_name).setBackgroundResource(R.drawable.edit_text_error_background)
            this.findViewById<EditText>(R.id.et_name).hint = "Name is required."
        }

        return false
    }


}
