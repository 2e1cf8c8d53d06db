/*
 * Backs a partner profile screen with three asynchronous server calls: loading the profile,
 * logging out, and sending profile updates. Each method builds a Retrofit service from the private
 * client and enqueues one call, then turns the HTTP status into a LiveData post instead of
 * returning a value, so callers observe the fields rather than wait on the methods. Successes and
 * the catch-all failures go to a LiveData for that call. Every error status handled in any of the
 * three calls goes through showApiError into the one profileFetchError stream. That stream reuses
 * a single ErrorResponse object, so errors from logout, fetch and update reach the same observer
 * and overwrite each other's fields.
 */
package com.evnorio.axiaparticipant.partner.profileActivity

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.partnerProfile.PartnerProfileResponse
import com.evnorio.axiaparticipant.data.pojo.responseOk.ResponseOk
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
 * Extends AndroidViewModel so that getApplication() gives the Context needed for the Retrofit
 * client and for the resource string used in logout.
 */
class PartnerProfileViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * fetchProfile posts null here on transport failure, on an unhandled status, and also on a 200
     * with no body. Observers
     * must treat null as "no profile" rather than expect a value.
     */
    var profileFetchSuccess: MutableLiveData<PartnerProfileResponse> = MutableLiveData()
    /**
     * Error stream shared by all three calls, not only fetchProfile: each error branch below
     * reaches it through showApiError, and the status code it carries is the only way an observer
     * can tell which kind of error arrived.
     */
    var profileFetchError: MutableLiveData<ErrorResponse> = MutableLiveData()
    /**
     * Receives null when the logout request fails at the transport level or gets an unhandled
     * status; a 200 with no body posts nothing.
     */
    var logoutResponseSuccess: MutableLiveData<ResponseOk> = MutableLiveData()
    /**
     * Receives null when the update request fails at the transport level or gets an unhandled
     * status; a 200 with no body posts nothing.
     */
    var updateProfileSuccess: MutableLiveData<PartnerProfileResponse> = MutableLiveData()

    // partner profile error
    private val errorResponse = ErrorResponse()

    // Retrofit Call for fetching partner profile
    fun fetchProfile() {
        // A new service proxy is created from the client each time this method runs; nothing is
        // kept between calls.
        val retrofitApiInterface: RetrofitApiInterface = RetrofitApiClient.getRetrofitPrivateClient(getApplication()).create(RetrofitApiInterface::class.java)
        val partnerProfileResponseCall: Call<PartnerProfileResponse> = retrofitApiInterface.fetchPartnerProfile()
        // enqueue returns at once, and Retrofit later calls exactly one of onResponse or
        // onFailure, so each fetch ends in exactly one post to profileFetchSuccess or to
        // profileFetchError.
        partnerProfileResponseCall.enqueue(object : Callback<PartnerProfileResponse> {

            override fun onResponse(
                call: Call<PartnerProfileResponse>,
                response: Response<PartnerProfileResponse>
            ) {
                // Logs the whole Response, whose text includes the status and URL, before any
                // branching, so every outcome leaves a trace under TAG.
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]")
                // Non-2xx replies still arrive in onResponse, not onFailure; in the error branches
                // body() is null and the server's payload is only in errorBody().
                val statusCode: Int = response.code()
                // 200, 401, 403 and 500 are handled; any other code, such as 404, posts null as a
                // failure.
                when (statusCode) {
                    AppConst.CALL_SUCCESSFUL -> {
                        profileFetchSuccess.postValue(response.body())
                    }

                    // Unauthorized
                    AppConst.UNAUTHORIZED -> {
                        var jsonObject: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                // string() reads the error body's stream once; a body that is not
                                // a JSON object, such as plain text, makes the JSONObject
                                // constructor throw JSONException and leaves jsonObject null.
                                jsonObject = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            // Both exceptions are printed and dropped so that a malformed or
                            // unreadable body still reaches showApiError, just without a message.
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        // optString gives null when "message" is missing, and showApiError still
                        // posts the error.
                        val message: String? =
                            if (jsonObject != null) jsonObject.optString("message", null) else null
                        // For example, a 401 whose body is {"message":"Token expired"} posts an
                        // ErrorResponse with status 401 and that text; a 401 with a plain-text
                        // body posts status 401 with a null message.
                        showApiError(statusCode, message)
                    }

                    // Forbidden
                    AppConst.FORBIDDEN -> {
                        var jsonObject: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                jsonObject = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        val message: String? =
                            if (jsonObject != null) jsonObject.optString("message", null) else null
                        // Same parsing as the 401 branch; only the status code passed on differs,
                        // so observers must branch on that code to react differently to a 403.
                        showApiError(statusCode, message)
                    }

                    // Server-Error
                    AppConst.SERVER_DOWN -> {
                        var jsonObject: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                jsonObject = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        val message: String? =
                            if (jsonObject != null) jsonObject.optString("message", null) else null
                        // A 500 follows the same path, so a server error with a JSON message shows
                        // that message, and one with an HTML page shows none.
                        showApiError(statusCode, message)
                    }
                    else -> profileFetchSuccess.postValue(null)
                }
            }

            override fun onFailure(
                call: Call<PartnerProfileResponse>,
                t: Throwable
            ) {
                // onFailure covers transport problems such as no connection or a timeout, and also
                // a success body the converter cannot parse; the Throwable is only logged, so
                // observers get a bare null with no cause.
                Log.d(TAG, "onFailure() called with: call = [" + call + "], t = [" + t + "]")
                profileFetchSuccess.postValue(null)
            }
        })
    }

    // showing api response to profile error LiveData
    fun showApiError(statusCode: Int, errorMessage: String?) {
        // An error status without a readable message is posted too, with a null message, so
        // observers still hear of it.
        if (errorMessage != null) {
            // Both branches set the status and post the same shared errorResponse; the else branch
            // differs only in clearing the message, which would otherwise carry over from an
            // earlier error.
            errorResponse.setStatusCode(statusCode)
            errorResponse.setErrorMessage(errorMessage)
            // The same instance is posted every time, so an observer that keeps a reference sees
            // its fields change on the next error; read the fields when the value is delivered.
            profileFetchError.postValue(errorResponse)
        } else {
            errorResponse.setStatusCode(statusCode)
            errorResponse.setErrorMessage(null)
            profileFetchError.postValue(errorResponse)
        }
    }

    // Retro Call for API logout for partner
    fun logout() {
        // The request body is a JSON object with one entry, keyed by the key_device_type string
        // resource, whose value is the literal android.
        val jsonObject = JsonObject()
        jsonObject.addProperty(
            getApplication<Application>().resources.getString(R.string.key_device_type),
            "android"
        )
        val retrofitApiInterface: RetrofitApiInterface = RetrofitApiClient.getRetrofitPrivateClient(getApplication()).create(RetrofitApiInterface::class.java)
        // This method sends the request and posts the outcome; it clears no stored session data
        // itself, so any local sign-out has to follow from what observers of logoutResponseSuccess
        // do.
        val responseOkCall: Call<ResponseOk> = retrofitApiInterface.logoutUser(jsonObject)
        responseOkCall.enqueue(object : Callback<ResponseOk> {

            override fun onResponse(call: Call<ResponseOk>, response: Response<ResponseOk>) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]")
                val statusCode: Int = response.code()
                // Same status handling as fetchProfile: codes other than 200, 401, 403 and 500 post
                // null as a failure.
                when (statusCode) {
                    // Response Successful
                    AppConst.CALL_SUCCESSFUL -> {
                        if (response.body() != null){
                            // Posts the server's ResponseOk as is; observers get its contents, not
                            // just a success flag.
                            logoutResponseSuccess.postValue(response.body())
                        }
                    }

                    // Unauthorized
                    AppConst.UNAUTHORIZED -> {
                        var jsonObject: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                jsonObject = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        val message: String? =
                            if (jsonObject != null) jsonObject.optString("message", null) else null
                        // A 401, 403 or 500 on logout goes to profileFetchError, not
                        // logoutResponseSuccess, so a screen that logs out must also observe
                        // profileFetchError to learn of it.
                        showApiError(statusCode, message)
                    }

                    // Forbidden
                    AppConst.FORBIDDEN -> {
                        var jsonObject: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                jsonObject = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        val message: String? =
                            if (jsonObject != null) jsonObject.optString("message", null) else null
                        showApiError(statusCode, message)
                    }

                    // Server-Error
                    AppConst.SERVER_DOWN -> {
                        var jsonObject: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                jsonObject = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        val message: String? =
                            if (jsonObject != null) jsonObject.optString("message", null) else null
                        showApiError(statusCode, message)
                    }
                    else -> logoutResponseSuccess.postValue(null)
                }
            }

            override fun onFailure(call: Call<ResponseOk>, t: Throwable) {
                Log.d(TAG, "onFailure() called with: call = [" + call + "], t = [" + t + "]")
                logoutResponseSuccess.postValue(null)
            }
        })
    }

    // api call for update partner profile details
    fun updateProfile(requestBody: JsonObject) {
        val retrofitApiInterface: RetrofitApiInterface = RetrofitApiClient.getRetrofitPrivateClient(getApplication()).create(RetrofitApiInterface::class.java)
        // requestBody is sent as given; this method neither checks nor adds any keys.
        val partnerProfileResponseCall: Call<PartnerProfileResponse> = retrofitApiInterface.updatePartnerProfile(requestBody)
        partnerProfileResponseCall.enqueue(object : Callback<PartnerProfileResponse> {

            override fun onResponse(
                call: Call<PartnerProfileResponse>,
                response: Response<PartnerProfileResponse>
            ) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]")
                val statusCode: Int = response.code()
                when (statusCode) {
                    AppConst.CALL_SUCCESSFUL -> {
                        // The reply is a full PartnerProfileResponse, so observers can refresh the
                        // screen from it without calling fetchProfile again.
                        if (response.body() != null) updateProfileSuccess.postValue(response.body())
                    }

                    // BadRequest
                    AppConst.BAD_REQUEST -> {
                        // Only updateProfile reads a 400's message; the other two post null for it.
                        var jsonObject: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                jsonObject = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        val message: String? =
                            if (jsonObject != null) jsonObject.optString("message", null) else null
                        // For example, a 400 whose body is {"message":"Invalid email"} posts
                        // status 400 with that text to profileFetchError, the same stream that
                        // fetch and logout errors use.
                        showApiError(statusCode, message)
                    }

                    // Unauthorized
                    AppConst.UNAUTHORIZED -> {
                        var jsonObject: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                jsonObject = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        val message: String? =
                            if (jsonObject != null) jsonObject.optString("message", null) else null
                        // Same handling as the 401 branch in fetchProfile; updateProfile differs
                        // from it only by the extra 400 branch above.
                        showApiError(statusCode, message)
                    }

                    // Forbidden
                    AppConst.FORBIDDEN -> {
                        var jsonObject: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                jsonObject = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        val message: String? =
                            if (jsonObject != null) jsonObject.optString("message", null) else null
                        showApiError(statusCode, message)
                    }

                    // Server-Error
                    AppConst.SERVER_DOWN -> {
                        var jsonObject: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                jsonObject = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        val message: String? =
                            if (jsonObject != null) jsonObject.optString("message", null) else null
                        // A 500 is handled like the other error codes: status 500 plus whatever
                        // message the JSON body held, or null.
                        showApiError(statusCode, message)
                    }
                    else -> updateProfileSuccess.postValue(null)
                }
            }

            override fun onFailure(
                call: Call<PartnerProfileResponse>,
                t: Throwable
            ) {
                Log.d(TAG, "onFailure() called with: call = [" + call + "], t = [" + t + "]")
                // Same as the other failure paths: the cause is only logged, and observers of
                // updateProfileSuccess see null.
                updateProfileSuccess.postValue(null)
            }
        })
    }

    companion object{
        /**
         * Tag shared by every Log.d call in this class; each response and failure is logged with
         * its call and response or throwable objects.
         */
        const val TAG = "MTAG"
    }
}
