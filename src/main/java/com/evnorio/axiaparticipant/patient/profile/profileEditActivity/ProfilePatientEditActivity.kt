/*
 * Lets a patient edit their profile: name, address, state, stage and surgery date, plus one
 * support person. onCreate registers the ViewModel observers and starts a chain of requests. The
 * states response fills the state spinner and then starts the stages fetch. The stages response
 * fills the stage spinner and then copies the profile passed in the intent into the views. Save
 * builds a JSON body from the views and sends it through the ViewModel; success returns to
 * ProfileActivity. Support person adds and deletes keep the row index in a field until their
 * observer applies the result.
 */
package com.evnorio.axiaparticipant.patient.profile.profileEditActivity

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseActivity.BaseActivity
import com.evnorio.axiaparticipant.data.pojo.patientProfile.PatientProfileResponse
import com.evnorio.axiaparticipant.data.pojo.patientProfile.Stage
import com.evnorio.axiaparticipant.data.pojo.patientProfile.StagesResponse
import com.evnorio.axiaparticipant.patient.profile.ProfileActivity
import com.evnorio.axiaparticipant.utils.AppConst
import com.evnorio.axiaparticipant.utils.NetworkReachability
import com.evnorio.axiaparticipant.utils.SessionManager
import com.google.gson.JsonObject
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ProfilePatientEditActivity : BaseActivity(), View.OnClickListener, RecyclerSupportPersonClickListener {

    /**
     * Stays null until initViewModel runs, which is why every call on it uses the safe-call
     * operator.
     */
    private var editProfileViewModel: EditProfileViewModel? = null
    /**
     * Filled with state codes from the states response; initSpinnerState then inserts "None" at
     * index 0 and uses this same list as the spinner data.
     */
    private var statesList = ArrayList<String>()
    private var stagesList = ArrayList<StagesResponse>()
    /**
     * Read from the intent; when it is null, setDataToViews leaves every field empty and never
     * creates the support person adapter.
     */
    private var profileResponse: PatientProfileResponse? = null
    private var supportPeopleList = ArrayList<SupportPersonModel>()
    private var adapterSupportPeople: AdapterSupportPeople? = null
    /**
     * Surgery date as shown in the date view; it is seeded from the profile and replaced by each
     * date picker choice, so the picker reopens on the last chosen day.
     */
    private var dateString: String? = null
    /**
     * Index of the support person row whose delete request is in flight; the delete observer reads
     * it when the response arrives.
     */
    private var position: Int? = null
    /**
     * Index of the placeholder row whose add request is in flight; the add observer writes the
     * returned person into this row.
     */
    private var addPosition: Int? = null
    var sessionManager: SessionManager? = null


    /**
     * Observers are registered and the profile is read from the intent before the first fetch,
     * because the states-then-stages chain ends in setDataToViews, which reads profileResponse.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_patient_edit)

        AxiaApplication.setActiveActivity(localClassName)

        sessionManager = SessionManager(WeakReference(this))
        initViewModel()
        setClickListeners()
        addTextWatchers()
        getDataFromIntent()
        fetchStatesFromServer()


    }

    /**
     * Each observer hides the loading indicator first, since every request shows it before
     * starting.
     */
    private fun initViewModel() {
        editProfileViewModel = ViewModelProvider(this).get(EditProfileViewModel::class.java)
        editProfileViewModel?.statesSuccessResponse?.observe(this) {
            hideLoadingIndicator()

            if (it?.message != null && it.states != null) {

                // Each state's code becomes one spinner entry; for example, three states give
                // three codes, and "None" is added later to make four items.
                for (i in 0 until it.states!!.size) {
                    statesList.add(it.states?.get(i)?.stateCode.toString())
                }
                initSpinnerState(statesList)
                // Stages are requested only after states succeed, so a failed states request
                // leaves both spinners and the form empty.
                fetchStagesFromServer()

            } else {
                AxiaApplication.showErrorSnackbar(findViewById(R.id.layout_edit_profile), "Something went wrong")
            }
        }

        editProfileViewModel?.stagesSuccessResponse?.observe(this) {
            hideLoadingIndicator()

            if (it?.stages != null) {
                stagesList.addAll(it.stages as List<StagesResponse>)

                initSpinnerStage(it.stages!!)
                // Runs only after both spinners have adapters, so the loops in setDataToViews can
                // find and select the saved state and stage.
                setDataToViews()

            } else {
                AxiaApplication.showErrorSnackbar(findViewById(R.id.layout_edit_profile), "Something went wrong")
            }

        }

        editProfileViewModel?.deleteSupportPersonSuccess?.observe(this) {
            hideLoadingIndicator()

            if (it?.message != null) {
                // Removes the row whose index onDeleteClicked stored; the range notify rebinds the
                // rows after it so their positions shift down. For example, with one row at
                // position 0 the list becomes empty and the range count is 0.
                supportPeopleList.removeAt(position!!)
                adapterSupportPeople?.notifyItemRemoved(position!!)
                adapterSupportPeople?.notifyItemRangeChanged(
                    position!!,
                    supportPeopleList.size - position!!
                )


            } else {
                AxiaApplication.showErrorSnackbar(findViewById(R.id.layout_edit_profile), "Something went wrong")
            }
        }

        editProfileViewModel?.addSupportPersonSuccess?.observe(this) {
            hideLoadingIndicator()

            // The row is updated only when the response carries an id and an add is pending.
            // Otherwise the placeholder row stays unchanged and a generic error is shown.
            if (it?.message != null && it.supportPerson?.id != null && addPosition != null) {

                supportPeopleList[addPosition!!].id = it.supportPerson?.id!!
                supportPeopleList[addPosition!!].name = it.supportPerson?.name!!
                supportPeopleList[addPosition!!].email = it.supportPerson?.email!!
                supportPeopleList[addPosition!!].status = it.supportPerson?.status!!

                // Refreshes the whole list so the placeholder row shows the saved person's data.
                adapterSupportPeople?.notifyDataSetChanged()
                AxiaApplication.showErrorSnackbar(
                    findViewById(R.id.layout_edit_profile),
                    "Support Person Added"
                )
            } else {
                AxiaApplication.showErrorSnackbar(findViewById(R.id.layout_edit_profile), "Something went wrong")
            }
        }

        editProfileViewModel?.updateProfileSuccess?.observe(this) {
            hideLoadingIndicator()

            // Any response that carries a message counts as success and leaves the screen.
            if (it?.message != null) {

                navigateToProfileActivity()


            } else {
                AxiaApplication.showErrorSnackbar(findViewById(R.id.layout_edit_profile), "Something went wrong")
            }
        }


        // Shared by every request made through this ViewModel. It shows the server's message when
        // there is one and a generic message otherwise.
        editProfileViewModel?.editProfileErrorResponse?.observe(this) {
            hideLoadingIndicator()

            if (it?.errorMessage != null) {
                AxiaApplication.showErrorSnackbar(findViewById(R.id.layout_edit_profile), it.errorMessage!!)

            } else {
                AxiaApplication.showErrorSnackbar(findViewById(R.id.layout_edit_profile), "Something went wrong")
            }


            // Forbidden or unauthorized responses additionally call
            // navigateToSignInActivityUnAuth, after the snackbar has been shown.
            if ((it?.statusCode != null && it.statusCode == AppConst.FORBIDDEN) || (it != null && it.statusCode == AppConst.UNAUTHORIZED)) {
                navigateToSignInActivityUnAuth()
            }

        }

    }

    private fun setClickListeners() {
        findViewById<TextView>(R.id.tv_save).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_add_support_person).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_surgery_date).setOnClickListener(this)
    }

    /**
     * Any edit to the name restores the normal border and blue text and hint colors, undoing the
     * error look that validateInputFields applies.
     */
    private fun addTextWatchers() {

        findViewById<EditText>(R.id.et_name).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                findViewById<EditText>(R.id.et_name).setBackgroundResource(R.drawable.rectangle_with_border)

                findViewById<EditText>(R.id.et_name).setTextColor(
                    getColor(R.color.blue)
                )
                findViewById<EditText>(R.id.et_name).setHintTextColor(
                    getColor(R.color.blue)
                )

            }

        })
    }

    /**
     * Reads the profile under the key "profileResponse"; if the extra is missing, the field stays
     * null.
     */
    private fun getDataFromIntent() {
        if (intent != null) {
            profileResponse =
                intent.getParcelableExtra<PatientProfileResponse>("profileResponse")
        }
    }

    /**
     * Without a network only the internet snackbar appears, the chain never starts, and the
     * spinners stay empty; prepareRequestBody then refuses to send.
     */
    private fun fetchStatesFromServer() {

        if (NetworkReachability.isNetworkAvailable(this)) {
            showLoadingIndicator()

            editProfileViewModel?.fetchStates()
        } else {
            NetworkReachability.showInternetSnackbar(findViewById(R.id.layout_edit_profile), this)
        }

    }

    private fun fetchStagesFromServer() {

        if (NetworkReachability.isNetworkAvailable(this)) {
            showLoadingIndicator()

            editProfileViewModel?.fetchStages()
        } else {
            NetworkReachability.showInternetSnackbar(findViewById(R.id.layout_edit_profile), this)
        }

    }


    /**
     * Fills the form from profileResponse and builds the support person list; called once, from
     * the stages observer.
     */
    private fun setDataToViews() {
        if (profileResponse != null) {

            findViewById<EditText>(R.id.et_name).setText(profileResponse?.participant?.name)
            findViewById<EditText>(R.id.et_email).setText(profileResponse?.participant?.email)

            if (profileResponse?.participant?.address != null) {
                val zip = profileResponse?.participant?.address?.zip.toString()
                val address = profileResponse?.participant?.address?.streetAddress.toString()
                val city = profileResponse?.participant?.address?.city.toString()

                findViewById<EditText>(R.id.et_address).setText(address)
                findViewById<EditText>(R.id.et_city).setText(city)
                findViewById<EditText>(R.id.et_postal_code).setText(zip)

            } else {

                findViewById<EditText>(R.id.et_address).setText("")
                findViewById<EditText>(R.id.et_city).setText("")
                findViewById<EditText>(R.id.et_postal_code).setText("")

            }


            // The same date is formatted twice: once for display and once into dateString, so
            // showDatePicker can parse it back.
            findViewById<TextView>(R.id.tv_surgery_date).setText(
                AxiaApplication.formatUTCDateTime(
                    profileResponse?.participant?.dateOfSurgery,
                    "MM/dd/yyyy"
                )
            )
            dateString = AxiaApplication.formatUTCDateTime(
                profileResponse?.participant?.dateOfSurgery,
                "MM/dd/yyyy"
            )



            // Copies each support person from the profile into the list in order; this list is
            // what the adapter shows.
            for (i in 0 until profileResponse?.participant?.supportPersons?.size!!) {
                val supportPerson = profileResponse?.participant?.supportPersons?.get(i)
                supportPeopleList.add(
                    SupportPersonModel(
                        supportPerson!!.id!!,
                        supportPerson.name!!,
                        supportPerson.email!!,
                        supportPerson.status!!
                    )
                )
            }

            // Matches the saved state against spinner entries ignoring case; with no match the
            // spinner stays on index 0, "None".
            for (index in 0 until findViewById<Spinner>(R.id.spinner_state).count) {
                val state = findViewById<Spinner>(R.id.spinner_state).getItemAtPosition(index).toString()
                if (state.lowercase(Locale.getDefault()) == profileResponse?.participant?.address?.state?.lowercase(Locale.getDefault())) {
                    findViewById<Spinner>(R.id.spinner_state).setSelection(index)
                    break
                }
            }


            // Stage spinner items are Stage objects matched by name ignoring case; a match also
            // stores the stage name in the session. With no match the first stage stays selected.
            for (index in 0 until findViewById<Spinner>(R.id.spinner_stage).count) {
                val stage = findViewById<Spinner>(R.id.spinner_stage).getItemAtPosition(index) as Stage
                if (stage.name.equals(profileResponse?.participant?.stage?.name, true)) {
                    findViewById<Spinner>(R.id.spinner_stage).setSelection(index)
                    sessionManager?.setUserStage(profileResponse?.participant?.stage?.name)
                    break
                }
            }



            // The recycler gets its adapter only here, so adapterSupportPeople stays null until
            // both fetches succeed with a profile present, and the notify calls made before that
            // do nothing.
            initRecyclerSupportPeople()
            initAdapterSupportPeople()
        }
    }

    private fun initRecyclerSupportPeople() {
        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_support_people).layoutManager = linearLayoutManager
    }

    private fun initAdapterSupportPeople() {
        adapterSupportPeople = AdapterSupportPeople(WeakReference(this), supportPeopleList, this)
        findViewById<RecyclerView>(R.id.recycler_support_people).adapter = adapterSupportPeople
        adapterSupportPeople?.notifyDataSetChanged()
    }

    /**
     * Mutates the list it receives (the statesList field) by inserting "None" first;
     * prepareRequestBody turns that choice into an empty state.
     */
    private fun initSpinnerState(statesList: ArrayList<String>) {
        statesList.add(0, "None")
        val adapter = ArrayAdapter(this, R.layout.spinner_state_item, statesList)

        findViewById<Spinner>(R.id.spinner_state).adapter = adapter
    }

    /**
     * The stages list is cast to ArrayList because StagesAdapter takes that type.
     */
    private fun initSpinnerStage(stages: List<Stage>) {
        val adapter = StagesAdapter(this, stages as ArrayList<Stage>)
        findViewById<Spinner>(R.id.spinner_stage).adapter = adapter

    }

    /**
     * Uses the same slide-down exit animation as the cancel button.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_down)
    }

    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.tv_cancel -> {
                finish()
                overridePendingTransition(R.anim.stay, R.anim.slide_down)
            }

            R.id.tv_save -> {
                prepareRequestBody()
            }

            R.id.tv_add_support_person -> {
                addSupportPersonToList()
            }

            R.id.tv_surgery_date -> {
                showDatePicker()
            }

        }

    }

    /**
     * Opens the picker on the date in dateString; if the conversion gives no Calendar, no dialog
     * is shown.
     */
    private fun showDatePicker() {
        val date = AxiaApplication.convertStringToDate(dateString)

        val calendar = AxiaApplication.convertYourDateToCalendar(date)
        val datePickerListener = DatePickerDialog.OnDateSetListener { view, year, month, day ->
            calendar?.set(Calendar.YEAR, year)
            calendar?.set(Calendar.MONTH, month)
            calendar?.set(Calendar.DAY_OF_MONTH, day)

            val format = SimpleDateFormat("MM/dd/yyyy", Locale.US)

            // The month from the picker is zero-based, hence the plus one, and the values are not
            // zero-padded: month index 2 and day 5 show as 3/5 followed by the year.
            findViewById<TextView>(R.id.tv_surgery_date).text = "${month.plus(1)}/${day}/${year}"

            dateString = "${month.plus(1)}/${day}/${year}"


        }

        if (calendar != null) {
            DatePickerDialog(
                this,
                datePickerListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
    }

    /**
     * Checks the spinners, then validates the name, then builds and sends the update; each check
     * can stop the save early.
     */
    private fun prepareRequestBody() {

        // Without states and stages (a failed request, or no network at start) the spinners have
        // no choice to send, so nothing is sent and a generic error is shown.
        if (findViewById<Spinner>(R.id.spinner_state).selectedItem == null || findViewById<Spinner>(R.id.spinner_stage).selectedItem == null) {
            AxiaApplication.showErrorSnackbar(findViewById(R.id.layout_edit_profile), "Something went wrong")
            return
        }
        if (validateInputFields()) {

            val name = findViewById<EditText>(R.id.et_name).text.toString().trim()
            val address = findViewById<EditText>(R.id.et_address).text.toString().trim()
            val city = findViewById<EditText>(R.id.et_city).text.toString().trim()

            var state = findViewById<Spinner>(R.id.spinner_state).selectedItem.toString()

            state = if (state.equals("None", true)) {
                ""
            } else {
                state
            }

            val postCode = findViewById<EditText>(R.id.et_postal_code).text.toString()

            val stage = findViewById<Spinner>(R.id.spinner_stage).selectedItem as Stage
            val stageId = stage.id
            // The displayed date text is converted by convertDateToAnotherFormat before it goes
            // into the body.
            val date = AxiaApplication.convertDateToAnotherFormat(
                findViewById<TextView>(R.id.tv_surgery_date).text.toString()
            )

            // JSON keys come from string resources. The address fields sit in a nested object
            // under their own key.
            val jsonObject = JsonObject()
            jsonObject.addProperty(resources.getString(R.string.key_name), name)
            jsonObject.addProperty(resources.getString(R.string.key_stage), stageId)
            jsonObject.addProperty(resources.getString(R.string.key_date_of_surgery), date)

            val jsonObjectAddress = JsonObject()
            jsonObjectAddress.addProperty(resources.getString(R.string.key_street_address), address)
            jsonObjectAddress.addProperty(resources.getString(R.string.key_city), city)
            jsonObjectAddress.addProperty(resources.getString(R.string.key_state), state)
            jsonObjectAddress.addProperty(resources.getString(R.string.key_zip), postCode)

            jsonObject.add(resources.getString(R.string.key_address_object), jsonObjectAddress)

            // The network check comes after validation, so an empty name is reported even when
            // offline.
            if (NetworkReachability.isNetworkAvailable(this)) {
                showLoadingIndicator()
                editProfileViewModel?.updateProfile(jsonObject)
            } else {
                NetworkReachability.showInternetSnackbar(
                    findViewById(R.id.layout_edit_profile),
                    this
                )
            }

        }

    }


    /**
     * Only the name is required. When it is blank after trimming, the field gets the error
     * background, a purple hint and a required message, and the text watcher undoes these on the
     * next edit.
     */
    private fun validateInputFields(): Boolean {
        return if (findViewById<EditText>(R.id.et_name).text.trim().isNotEmpty()) {

            true
        } else {
            findViewById<EditText>(R.id.et_name).setHintTextColor(
                getColor(R.color.purple)
            )
            findViewById<EditText>(R.id.et_name).setBackgroundResource(R.drawable.edit_text_error_background)
            findViewById<EditText>(R.id.et_name).hint = "Name is required."

            false
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing ProfileActivity in the task rather than
     * stacking a new one. isUpdated tells it the profile changed, and this screen then finishes.
     */
    private fun navigateToProfileActivity() {
        val goToProfileActivityIntent =
            Intent(this, ProfileActivity::class.java)
        goToProfileActivityIntent.putExtra("isUpdated", true)
        goToProfileActivityIntent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(goToProfileActivityIntent)
        finish()

    }

    /**
     * Allows at most one support person. An empty list gets a placeholder row with empty id, name
     * and email and status "editable"; its empty id is what onDeleteClicked checks to remove it
     * without a request.
     */
    private fun addSupportPersonToList() {
        if (supportPeopleList.size < 1) {
            supportPeopleList.add(
                SupportPersonModel(
                    "",
                    "",
                    "",
                    "editable"
                )
            )
            adapterSupportPeople?.notifyDataSetChanged()
        } else {
            AxiaApplication.showErrorSnackbar(
                findViewById(R.id.layout_edit_profile),
                "Support person already added"
            )
        }

    }

    /**
     * A row with a server id needs a delete request, and the list changes only when the delete
     * observer runs with the stored position. A row with an empty id was never saved, so it is
     * removed at once.
     */
    override fun onDeleteClicked(position: Int, id: String) {
        if (id != "") {
            if (NetworkReachability.isNetworkAvailable(this)) {
                showLoadingIndicator()

                this.position = position
                editProfileViewModel?.deleteSupportPerson(id)
            } else {
                NetworkReachability.showInternetSnackbar(
                    findViewById(R.id.layout_edit_profile),
                    this
                )
            }
        } else {
            supportPeopleList.removeAt(position)
            adapterSupportPeople?.notifyItemRemoved(position)
            adapterSupportPeople?.notifyItemRangeChanged(position, supportPeopleList.size - position)
        }


    }

    /**
     * Stores the row index so the add observer can fill that same row with the returned id, name,
     * email and status.
     */
    override fun onAddClicked(name: String, email: String, position: Int) {
        if (NetworkReachability.isNetworkAvailable(this)) {
            showLoadingIndicator()

            addPosition = position
            editProfileViewModel?.addSupportPerson(name, email)
        } else {
            NetworkReachability.showInternetSnackbar(
                findViewById(R.id.layout_edit_profile),
                this
            )
        }

    }


    /**
     * Covers the screen while a request runs; every request path calls this, and every observer
     * calls hideLoadingIndicator.
     */
    fun showLoadingIndicator() {
        findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.VISIBLE
    }

    fun hideLoadingIndicator() {
        findViewById<RelativeLayout>(R.id.loading_indicator).visibility = View.GONE
    }

}
