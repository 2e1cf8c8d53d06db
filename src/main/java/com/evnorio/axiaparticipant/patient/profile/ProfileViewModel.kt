/*
 * Runs three authenticated REST requests (fetch the profile, log out and update the profile) and
 * publishes their results through LiveData for a screen to observe. Each method builds a Retrofit
 * client, enqueues its call and, in the callback, branches on the HTTP status code. A success
 * posts the body to that request's own channel. Recognised error codes go through showApiError to
 * the one error channel that all three requests share, with the message read from the JSON error
 * body by getErrorApiInfo. Every other code, and every failed request, posts null to the request's
 * own channel.
 */
package com.evnorio.axiaparticipant.patient.profile

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.patientProfile.PatientProfileResponse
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
import retrofit2.Retrofit

class ProfileViewModel(application: Application) : AndroidViewModel(application) {


    /**
     * Carries the fetched profile. It also carries null for a 200 with an empty body, for
     * unhandled codes and for failed requests, so observers must handle null.
     */
    var profileFetchSuccess: MutableLiveData<PatientProfileResponse> = MutableLiveData()
    /**
     * Receives the errors of all three requests, not only the fetch.
     */
    var profileFetchError: MutableLiveData<ErrorResponse> = MutableLiveData()
    /**
     * Carries null only for unhandled codes and failed requests, because a 200 with no body posts
     * nothing.
     */
    var logoutResponseSuccess: MutableLiveData<ResponseOk> = MutableLiveData()
    /**
     * Follows the same null rules as logoutResponseSuccess.
     */
    var updateProfileSuccess: MutableLiveData<PatientProfileResponse> = MutableLiveData()

    /**
     * One instance is reused for every error. Each post overwrites its fields and sends the same
     * object again, so observers always see its latest status and message.
     */
    private val errorResponse = ErrorResponse()

    companion object {
        const val TAG = "MTAG"
    }


    fun fetchProfile() {

        // A client and an API proxy are built on every call, from the application context rather
        // than an activity.
        val retrofitPrivateClient: Retrofit = RetrofitApiClient.getRetrofitPrivateClient(getApplication())
        val apiInterface = retrofitPrivateClient.create(RetrofitApiInterface::class.java)
        val call: Call<PatientProfileResponse> = apiInterface.fetchProfile()
        // enqueue returns at once and the callback runs later. postValue hands the value to the
        // main thread, so it works whatever thread the callback runs on.
        call.enqueue(object : Callback<PatientProfileResponse> {
            override fun onResponse(call: Call<PatientProfileResponse>, response: Response<PatientProfileResponse>) {
                Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")

                // Codes without a branch (e.g. 400 or 404 here) post null, as a failed request does.
                when (response.code()) {
                    AppConst.CALL_SUCCESSFUL -> {
                        // Unlike the other two requests, there is no null check here: a 200 with
                        // an empty body posts null, the same as a failure.
                        profileFetchSuccess.postValue(response.body())
                    }

                    // The message is null when the error body cannot be parsed (the ?. call yields
                    // null) or has no "message" key (optString falls back to null).
                    AppConst.UNAUTHORIZED -> showApiError(
                        AppConst.UNAUTHORIZED, response.getErrorApiInfo()?.optString("message", null))

                    AppConst.FORBIDDEN -> {
                        showApiError(AppConst.FORBIDDEN, response.getErrorApiInfo()?.optString("message", null))
                    }
                    AppConst.SERVER_DOWN -> {
                        showApiError(AppConst.SERVER_DOWN, response.getErrorApiInfo()?.optString("message", null))
                    }
                    else -> profileFetchSuccess.postValue(null)


                }
            }

            override fun onFailure(call: Call<PatientProfileResponse>, t: Throwable) {
                Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                // Observers cannot tell a network failure from an unhandled status code, since
                // both arrive as null.
                profileFetchSuccess.postValue(null)
            }
        })

    }

    fun logoutUser() {

        val requestBody = JsonObject()
        // The body holds a single property, whose key is taken from a string resource and whose
        // value is AppConst.ANDROID.
        requestBody.addProperty(getApplication<Application>().getResources().getString(R.string.key_device_type),
                AppConst.ANDROID)

        val retrofitPrivateClient: Retrofit = RetrofitApiClient.getRetrofitPrivateClient(getApplication())
        val apiInterface = retrofitPrivateClient.create(RetrofitApiInterface::class.java)
        val call: Call<ResponseOk> = apiInterface.logoutUser(requestBody)
        call.enqueue(object : Callback<ResponseOk> {
            override fun onResponse(call: Call<ResponseOk>, response: Response<ResponseOk>) {
                Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")

                when (response.code()) {
                    AppConst.CALL_SUCCESSFUL -> {
                        // A 200 without a body posts nothing, so null on this channel only comes
                        // from a failed request.
                        if (response.body() != null) {
                            logoutResponseSuccess.postValue(response.body())
                        }

                    }

                    // A logout error reaches profileFetchError, not logoutResponseSuccess, so the
                    // screen must observe both channels to finish a logout.
                    AppConst.UNAUTHORIZED -> showApiError(
                            AppConst.UNAUTHORIZED, response.getErrorApiInfo()?.optString("message", null))

                    AppConst.FORBIDDEN -> {
                        showApiError(AppConst.FORBIDDEN, response.getErrorApiInfo()?.optString("message", null))
                    }
                    AppConst.SERVER_DOWN -> {
                        showApiError(AppConst.SERVER_DOWN, response.getErrorApiInfo()?.optString("message", null))
                    }
                    else -> logoutResponseSuccess.postValue(null)


                }


            }

            override fun onFailure(call: Call<ResponseOk>, t: Throwable) {
                Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                // Posts null after a network or conversion failure. No error reaches
                // profileFetchError in this case.
                logoutResponseSuccess.postValue(null)
            }
        })


    }


    /**
     * The caller builds the whole request body. It is sent as given, with no fields added or
     * checked here.
     */
    fun updateProfile(requestBody: JsonObject) {

        val retrofitPrivateClient: Retrofit = RetrofitApiClient.getRetrofitPrivateClient(getApplication())
        val apiInterface = retrofitPrivateClient.create(RetrofitApiInterface::class.java)
        val call: Call<PatientProfileResponse> = apiInterface.updateProfile(requestBody)

        call.enqueue(object : Callback<PatientProfileResponse> {
            override fun onResponse(call: Call<PatientProfileResponse>, response: Response<PatientProfileResponse>) {
                Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")
                when (response.code()) {
                    AppConst.CALL_SUCCESSFUL -> {
                        if (response.body() != null) {
                            updateProfileSuccess.postValue(response.body())
                        }

                    }

                    AppConst.UNAUTHORIZED -> showApiError(
                            AppConst.UNAUTHORIZED, response.getErrorApiInfo()?.optString("message", null))

                    AppConst.FORBIDDEN -> {
                        showApiError(AppConst.FORBIDDEN, response.getErrorApiInfo()?.optString("message", null))
                    }

                    // Only this request handles BAD_REQUEST. In fetchProfile and logoutUser that
                    // code falls to the else branch and posts null.
                    AppConst.BAD_REQUEST -> {
                        showApiError(AppConst.BAD_REQUEST, response.getErrorApiInfo()?.optString("message", null))
                    }

                    AppConst.SERVER_DOWN -> {
                        showApiError(AppConst.SERVER_DOWN, response.getErrorApiInfo()?.optString("message", null))
                    }
                    else -> updateProfileSuccess.postValue(null)


                }
            }

            override fun onFailure(call: Call<PatientProfileResponse>, t: Throwable) {
                Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                updateProfileSuccess.postValue(null)
            }
        })

    }


    /**
     * Posts the status and message to profileFetchError, which the three requests share. A null
     * message (an error body without one, or none that can be read) is posted as null, and the
     * screen shows a generic error for it.
     */
    fun showApiError(statusCode: Int, errorMessage: String?) {
        if (errorMessage != null) {
            errorResponse.setStatusCode(statusCode)
            errorResponse.setErrorMessage(errorMessage)
            profileFetchError.postValue(errorResponse)
        } else {
            errorResponse.setStatusCode(statusCode)
            errorResponse.setErrorMessage(null)
            profileFetchError.postValue(errorResponse)
        }
    }

    // Parses the error body as JSON; null when there is no body or it cannot be read or parsed
    private fun Response<*>.getErrorApiInfo(): JSONObject? {
        var errorJson: JSONObject? = null
        try {
            val errorBody = errorBody()
            if (errorBody != null) {
                // string() reads the body stream, which can be consumed only once, so each branch
                // calls getErrorApiInfo once. An empty body, or text that is not a JSON object,
                // throws JSONException and leaves null.
                errorJson = JSONObject(errorBody.string())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return errorJson
    }


}
