/*
 * Drives the profile editing screen's server calls: loading the states and stages lists, adding
 * and deleting a support person, and saving a patient or partner profile. Each public method
 * builds a Retrofit service from the private client, enqueues one asynchronous call and returns at
 * once. The result arrives later through a MutableLiveData field that the screen observes. The
 * callback sorts each reply by HTTP status: a 200 with a body goes to that request's success
 * field, and each listed error status has its JSON error body parsed and sent through showApiError
 * to editProfileErrorResponse. Any other status, and any transport failure, posts null to the
 * success field. All six requests share that one error field and the single ErrorResponse object
 * behind it, and the error post carries only a status code and a message, not which request
 * produced it.
 */
package com.evnorio.axiaparticipant.patient.profile.profileEditActivity

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.partnerProfile.PartnerProfileResponse
import com.evnorio.axiaparticipant.data.pojo.patientProfile.PatientProfileResponse
import com.evnorio.axiaparticipant.data.pojo.patientProfile.StagesResponse
import com.evnorio.axiaparticipant.data.pojo.patientProfile.addSupportPerson.AddSupportPersonResponse
import com.evnorio.axiaparticipant.data.pojo.patientProfile.deleteSupportPerson.DeleteSupportPersonResponse
import com.evnorio.axiaparticipant.data.pojo.states.StatesResponse
import com.evnorio.axiaparticipant.data.rest.RetrofitApiClient
import com.evnorio.axiaparticipant.data.rest.RetrofitApiInterface
import com.evnorio.axiaparticipant.utils.AppConst
import com.google.gson.JsonObject

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Extends AndroidViewModel so that each request can reach the Application. The Application
 * supplies the context for building the Retrofit client and, in addSupportPerson, the string
 * resources used as JSON keys. LiveData hands its latest value to a newly attached observer, so a
 * result posted while the screen is being recreated still reaches the new screen.
 */
class EditProfileViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One shared instance that showApiError fills and posts for every error status. Because it is
     * reused, each error post hands observers the same object, and the next error overwrites its
     * status and message in place.
     */
    private val errorResponse = ErrorResponse()
    /**
     * Although the type argument is not nullable, postValue is a Java method and accepts the null
     * that fetchStates posts on failure, so an observer of this field may receive null. A new
     * value replaces the last one. A 200 with an empty body posts nothing and leaves the previous
     * value in place.
     */
    var statesSuccessResponse = MutableLiveData<StatesResponse>()
    /**
     * Filled by fetchStages the same way fetchStates fills statesSuccessResponse, including the
     * null posted on a failed request or an unhandled status.
     */
    var stagesSuccessResponse = MutableLiveData<StagesResponse>()
    /**
     * Set by deleteSupportPerson to the body of a 200, or to null when the call fails or returns a
     * status with no branch. Error statuses that do have a branch go to editProfileErrorResponse
     * instead.
     */
    var deleteSupportPersonSuccess = MutableLiveData<DeleteSupportPersonResponse>()
    var addSupportPersonSuccess = MutableLiveData<AddSupportPersonResponse>()
    /**
     * The type is nullable because a failed request (no HTTP response, or an unlisted status)
     * posts null.
     */
    var updateProfileSuccess = MutableLiveData<PatientProfileResponse?>()
    /**
     * The partner counterpart of updateProfileSuccess, set by updateParnterProfile. It also
     * receives null on a failed request or on a status with no branch.
     */
    var updateParnterProfileSuccess = MutableLiveData<PartnerProfileResponse?>()
    var supportPersonErrorResponse = MutableLiveData<ErrorResponse>()
    /**
     * The one error channel for every request in this class. It is fed only through showApiError,
     * always with the shared errorResponse object.
     */
    var editProfileErrorResponse = MutableLiveData<ErrorResponse>()

    companion object {
        // Log tag used by the Log.d calls that every callback makes, both on a response and on a
        // failure.
        const val TAG = "MTAG"
    }


    /**
     * Loads the states list. A 200 with a body updates statesSuccessResponse, and a failed request
     * (no HTTP response, or an unlisted status) posts null there.
     */
    fun fetchStates() {
        // A new Retrofit service is created on each call from the private client for the
        // application context. Every method in this class repeats this step instead of keeping an
        // instance.
        val apiInterface: RetrofitApiInterface =
            RetrofitApiClient.getRetrofitPrivateClient(getApplication<Application>())
                .create(
                    RetrofitApiInterface::class.java
                )
        // Nothing is sent until enqueue. The method returns right away, and the callback below
        // runs when the reply or the failure arrives.
        val call = apiInterface.fetchStates()
        // The callback is an anonymous object that holds a reference to this view model until it
        // runs. Results are handed over with postValue throughout, so observers are called on the
        // main thread. If two values are posted before that dispatch, only the later one is
        // delivered.
        call.enqueue(object : Callback<StatesResponse?> {
            override fun onResponse(
                call: Call<StatesResponse?>,
                response: Response<StatesResponse?>
            ) {
                // Every reply is logged before it is classified, whatever its status.
                Log.d(
                    TAG,
                    "onResponse() called with: call = [" + call + "], response = [" + response + "]"
                )
                // 200, 401, 403 and 500 are handled. Any other status, such as 400, 404 or a 2xx
                // other than 200, posts null to the success LiveData, as a failed request does.
                when (response.code()) {
                    // A 200 whose body is null posts nothing, so statesSuccessResponse keeps
                    // whatever value it held and its observers are not notified.
                    AppConst.CALL_SUCCESSFUL -> if (response.body() != null) {
                        statesSuccessResponse.postValue(response.body())

                    }
                    // Each error branch follows the same steps: read the error body as text, parse
                    // it as JSON, then pass its message to showApiError. A JSONException from a
                    // body that is not JSON, or an IOException while reading, is printed and
                    // swallowed, which leaves the JSONObject null.
                    AppConst.UNAUTHORIZED -> {
                        var error401: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                // string() reads the whole error body and closes it, so it can be
                                // read only once. It is read once here, and the parsed object is
                                // what the rest of the branch uses.
                                error401 = JSONObject(response.errorBody()!!.string())

                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        // The message comes from the "message" field of the JSON error body. If
                        // error401 is still null after a failed read or parse, the safe call yields
                        // null and showApiError posts the status with a null message.
                        showApiError(AppConst.UNAUTHORIZED, error401?.optString("message", null))
                    }
                    AppConst.FORBIDDEN -> {
                        var error403: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error403 = JSONObject(response.errorBody()!!.string())

                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.FORBIDDEN, error403?.optString("message", null))
                    }
                    // A server error body is parsed the same way. If the body is empty or is HTML,
                    // the JSONObject constructor throws JSONException and the message passed on is
                    // null.
                    AppConst.SERVER_DOWN -> {
                        var error500: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error500 = JSONObject(response.errorBody()!!.string())

                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.SERVER_DOWN, error500?.optString("message", null))
                    }
                    else -> statesSuccessResponse.postValue(null)
                }
            }

            // A transport failure is logged and posts null to statesSuccessResponse, so a screen
            // waiting on it hears of the failure.
            override fun onFailure(call: Call<StatesResponse?>, t: Throwable) {
                Log.d(
                    TAG,
                    "onFailure() called with: call = [" + call + "], t = [" + t + "]"
                )
                // Posts null even if the screen had a states list before, which replaces that list
                // for every observer.
                statesSuccessResponse.postValue(null)
            }
        })
    }

    /**
     * Mirrors fetchStates step for step, but for the stages list. Results go to
     * stagesSuccessResponse, and UNAUTHORIZED, FORBIDDEN and SERVER_DOWN go through showApiError.
     */
    fun fetchStages() {
        val apiInterface: RetrofitApiInterface =
            RetrofitApiClient.getRetrofitPrivateClient(getApplication<Application>())
                .create(
                    RetrofitApiInterface::class.java
                )
        val call = apiInterface.fetchStages()
        call.enqueue(object : Callback<StagesResponse?> {
            override fun onResponse(
                call: Call<StagesResponse?>,
                response: Response<StagesResponse?>
            ) {
                Log.d(
                    TAG,
                    "onResponse() called with: call = [" + call + "], response = [" + response + "]"
                )
                // Stages calls handle the same three error statuses as states calls. Any other
                // status that is not CALL_SUCCESSFUL posts null to stagesSuccessResponse.
                when (response.code()) {
                    AppConst.CALL_SUCCESSFUL -> if (response.body() != null) {
                        stagesSuccessResponse.postValue(response.body())

                    }
                    AppConst.UNAUTHORIZED -> {
                        var error401: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error401 = JSONObject(response.errorBody()!!.string())

                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.UNAUTHORIZED, error401?.optString("message", null))
                    }
                    AppConst.FORBIDDEN -> {
                        var error403: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error403 = JSONObject(response.errorBody()!!.string())

                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.FORBIDDEN, error403?.optString("message", null))
                    }
                    AppConst.SERVER_DOWN -> {
                        var error500: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error500 = JSONObject(response.errorBody()!!.string())

                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.SERVER_DOWN, error500?.optString("message", null))
                    }
                    else -> stagesSuccessResponse.postValue(null)
                }
            }

            // A transport failure, such as no network or a timeout, arrives here instead of
            // onResponse. So does a body that the Retrofit converter could not turn into a
            // StagesResponse.
            override fun onFailure(call: Call<StagesResponse?>, t: Throwable) {
                Log.d(
                    TAG,
                    "onFailure() called with: call = [" + call + "], t = [" + t + "]"
                )
                // As in fetchStates, this null replaces any earlier stages value for observers.
                // Nothing is posted to editProfileErrorResponse.
                stagesSuccessResponse.postValue(null)
            }
        })
    }

    /**
     * Asks the server to delete the support person with the given id, which is passed unchanged to
     * the interface method. Results go to deleteSupportPersonSuccess, and handled errors go to
     * editProfileErrorResponse.
     */
    fun deleteSupportPerson(id: String) {
        val apiInterface: RetrofitApiInterface =
            RetrofitApiClient.getRetrofitPrivateClient(getApplication<Application>())
                .create(
                    RetrofitApiInterface::class.java
                )
        val call = apiInterface.deleteSupportPerson(id)
        call.enqueue(object : Callback<DeleteSupportPersonResponse?> {
            override fun onResponse(
                call: Call<DeleteSupportPersonResponse?>,
                response: Response<DeleteSupportPersonResponse?>
            ) {
                Log.d(
                    TAG,
                    "onResponse() called with: call = [" + call + "], response = [" + response + "]"
                )
                // This request handles five error statuses, two more than the fetch methods:
                // BAD_REQUEST and NOT_ALLOWED. With those branches, a rejected delete reaches the
                // error field with the server's message instead of posting null.
                when (response.code()) {
                    AppConst.CALL_SUCCESSFUL -> if (response.body() != null) {
                        deleteSupportPersonSuccess.postValue(response.body())
                    }

                    // A bad request carries the server's explanation in its message field, and
                    // that text becomes the error posted with BAD_REQUEST.
                    AppConst.BAD_REQUEST -> {
                        var error400: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error400 = JSONObject(response.errorBody()!!.string())

                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.BAD_REQUEST, error400?.optString("message", null))
                    }
                    AppConst.UNAUTHORIZED -> {
                        var error401: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error401 = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.UNAUTHORIZED, error401?.optString("message", null))
                    }
                    AppConst.FORBIDDEN -> {
                        var error403: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error403 = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.FORBIDDEN, error403?.optString("message", null))
                    }
                    AppConst.SERVER_DOWN -> {
                        var error500: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error500 = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.SERVER_DOWN, error500?.optString("message", null))
                    }
                    // Handled in the same way as the other error statuses, reporting NOT_ALLOWED
                    // together with the parsed message.
                    AppConst.NOT_ALLOWED -> {
                        var error405: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error405 = JSONObject(response.errorBody()!!.string())

                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.NOT_ALLOWED, error405?.optString("message", null))
                    }
                    else -> deleteSupportPersonSuccess.postValue(null)
                }
            }

            // On failure the success field gets null and nothing is posted to
            // editProfileErrorResponse. A failed delete therefore shows up only as null on
            // deleteSupportPersonSuccess.
            override fun onFailure(call: Call<DeleteSupportPersonResponse?>, t: Throwable) {
                Log.d(
                    TAG,
                    "onFailure() called with: call = [" + call + "], t = [" + t + "]"
                )
                deleteSupportPersonSuccess.postValue(null)
            }
        })
    }

    /**
     * Builds a two-field JSON body from name and email and posts it. A 200 with a body reaches
     * addSupportPersonSuccess, and a failed request posts null there. The listed error codes go to editProfileErrorResponse, not
     * to supportPersonErrorResponse.
     */
    fun addSupportPerson(name: String, email: String) {
        // The body holds one string property for each parameter. If both resource keys held the
        // same text, the second addProperty would replace the first value and the body would carry
        // a single field.
        val addSupportPerson = JsonObject()
        // The JSON key names come from string resources read through the application context, so
        // editing those resources changes the field names the server receives.
        addSupportPerson.addProperty(
            getApplication<Application>().resources.getString(R.string.key_support_person_name),
            name
        )
        addSupportPerson.addProperty(
            getApplication<Application>().resources.getString(R.string.key_support_person_email),
            email
        )
        val apiInterface: RetrofitApiInterface =
            RetrofitApiClient.getRetrofitPrivateClient(getApplication<Application>())
                .create(
                    RetrofitApiInterface::class.java
                )
        // The built object is handed to the interface as the request body. Name and email are sent
        // unmodified, including empty strings.
        val call = apiInterface.addSupportPerson(addSupportPerson)
        call.enqueue(object : Callback<AddSupportPersonResponse?> {
            override fun onResponse(
                call: Call<AddSupportPersonResponse?>,
                response: Response<AddSupportPersonResponse?>
            ) {
                Log.d(
                    TAG,
                    "onResponse() called with: call = [" + call + "], response = [" + response + "]"
                )
                // Handles the same five error statuses as deleteSupportPerson. For example, a 400
                // whose error body is {"message":"invalid email"} ends with
                // editProfileErrorResponse holding BAD_REQUEST and the text invalid email.
                when (response.code()) {
                    AppConst.CALL_SUCCESSFUL -> if (response.body() != null) {
                        addSupportPersonSuccess.postValue(response.body())
                    }

                    // Error text from the server's message field is passed through unchanged. If
                    // the body has no message key, the error is posted with a null message.
                    AppConst.BAD_REQUEST -> {
                        var error400: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error400 = JSONObject(response.errorBody()!!.string())

                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        showApiError(AppConst.BAD_REQUEST, error400?.optString("message", null))
                    }
                    AppConst.UNAUTHORIZED -> {
                        var error401: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error401 = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        showApiError(AppConst.UNAUTHORIZED, error401?.optString("message", null))
                    }
                    AppConst.FORBIDDEN -> {
                        var error403: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error403 = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.FORBIDDEN, error403?.optString("message", null))
                    }
                    AppConst.SERVER_DOWN -> {
                        var error500: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error500 = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.SERVER_DOWN, error500?.optString("message", null))
                    }
                    AppConst.NOT_ALLOWED -> {
                        var error405: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error405 = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.NOT_ALLOWED, error405?.optString("message", null))
                    }
                    else -> addSupportPersonSuccess.postValue(null)
                }
            }

            // Posts null to addSupportPersonSuccess and nothing to the error field, the same as
            // the onFailure of every other request here.
            override fun onFailure(call: Call<AddSupportPersonResponse?>, t: Throwable) {
                Log.d(
                    TAG,
                    "onFailure() called with: call = [" + call + "], t = [" + t + "]"
                )
                addSupportPersonSuccess.postValue(null)
            }
        })
    }

    /**
     * Sends the caller's JSON body as it is; this class adds no keys and does no validation. The
     * reply goes to updateProfileSuccess or, for the handled error statuses, to
     * editProfileErrorResponse.
     */
    fun updateProfile(requestBody: JsonObject) {
        val apiInterface: RetrofitApiInterface =
            RetrofitApiClient.getRetrofitPrivateClient(getApplication<Application>())
                .create(
                    RetrofitApiInterface::class.java
                )
        val call = apiInterface.updateProfile(requestBody)
        call.enqueue(object : Callback<PatientProfileResponse?> {
            override fun onResponse(
                call: Call<PatientProfileResponse?>,
                response: Response<PatientProfileResponse?>
            ) {
                Log.d(
                    TAG,
                    "onResponse() called with: call = [" + call + "], response = [" + response + "]"
                )
                // Unlike the support person calls, this method has no 400 or 405 branch. A
                // validation rejection of the profile body posts null, as a failed request does.
                when (response.code()) {
                    // On a 200 with a body, the profile object returned by the server is posted.
                    // With a null body nothing is posted, so observers receive neither the profile
                    // nor null.
                    AppConst.CALL_SUCCESSFUL -> if (response.body() != null) {
                        updateProfileSuccess.postValue(response.body())
                    }

                    AppConst.UNAUTHORIZED -> {
                        var error401: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error401 = JSONObject(response.errorBody()!!.string())

                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.UNAUTHORIZED, error401?.optString("message", null))
                    }
                    AppConst.FORBIDDEN -> {
                        var error403: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error403 = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.FORBIDDEN, error403?.optString("message", null))
                    }
                    AppConst.SERVER_DOWN -> {
                        var error500: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error500 = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.SERVER_DOWN, error500?.optString("message", null))
                    }
                    else -> updateProfileSuccess.postValue(null)
                }
            }

            override fun onFailure(call: Call<PatientProfileResponse?>, t: Throwable) {
                Log.d(
                    TAG,
                    "onFailure() called with: call = [" + call + "], t = [" + t + "]"
                )
                // onResponse posts only non-null bodies on a 200, so a null always means the
                // request failed. Observers can tell a failure apart from a 200.
                updateProfileSuccess.postValue(null)
            }
        })
    }

    /**
     * Partner version of updateProfile, with the same status handling, posting a
     * PartnerProfileResponse to updateParnterProfileSuccess. The caller builds the whole request
     * body.
     */
    fun updateParnterProfile(requestBody: JsonObject) {
        val apiInterface: RetrofitApiInterface =
            RetrofitApiClient.getRetrofitPrivateClient(getApplication<Application>())
                .create(
                    RetrofitApiInterface::class.java
                )
        val call = apiInterface.updatePartnerProfile(requestBody)
        call.enqueue(object : Callback<PartnerProfileResponse?> {
            override fun onResponse(
                call: Call<PartnerProfileResponse?>,
                response: Response<PartnerProfileResponse?>
            ) {
                Log.d(
                    TAG,
                    "onResponse() called with: call = [" + call + "], response = [" + response + "]"
                )
                // Only CALL_SUCCESSFUL and the three error statuses have branches here. A
                // BAD_REQUEST or NOT_ALLOWED status posts null to updateParnterProfileSuccess, the
                // same as a failed request.
                when (response.code()) {
                    AppConst.CALL_SUCCESSFUL -> if (response.body() != null) {
                        updateParnterProfileSuccess.postValue(response.body())
                    }

                    AppConst.UNAUTHORIZED -> {
                        var error401: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error401 = JSONObject(response.errorBody()!!.string())

                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.UNAUTHORIZED, error401?.optString("message", null))
                    }
                    AppConst.FORBIDDEN -> {
                        var error403: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error403 = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.FORBIDDEN, error403?.optString("message", null))
                    }
                    AppConst.SERVER_DOWN -> {
                        var error500: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                error500 = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        showApiError(AppConst.SERVER_DOWN, error500?.optString("message", null))
                    }
                    else -> updateParnterProfileSuccess.postValue(null)
                }
            }

            override fun onFailure(call: Call<PartnerProfileResponse?>, t: Throwable) {
                Log.d(
                    TAG,
                    "onFailure() called with: call = [" + call + "], t = [" + t + "]"
                )
                // Null here means a failed request, matching updateProfile. The 200 branch posts
                // only non-null bodies.
                updateParnterProfileSuccess.postValue(null)
            }
        })
    }


    /**
     * Sends a server error to editProfileErrorResponse for all six requests. When the error body
     * was absent or could not be read or parsed, the message is null and is posted as null with
     * the status code, and the screen shows a generic error.
     */
    fun showApiError(statusCode: Int, errorMessage: String?) {
        // Both branches set the same two fields and then post. The else branch sets the message to
        // null explicitly, which also clears any message that an earlier error left on the shared
        // object.
        if (errorMessage != null) {
            // postValue hands over this object itself rather than a snapshot. If another error
            // arrives before observers run, they read the newer status and message.
            errorResponse.setStatusCode(statusCode)
            errorResponse.setErrorMessage(errorMessage)
            editProfileErrorResponse.postValue(errorResponse)
        } else {
            errorResponse.setStatusCode(statusCode)
            errorResponse.setErrorMessage(null)
            editProfileErrorResponse.postValue(errorResponse)
        }
    }
}
