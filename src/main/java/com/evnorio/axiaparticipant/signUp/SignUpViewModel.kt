/*
 * Sends an email and invite code to the sign-up endpoint and reports the result to observers
 * through two LiveData streams. signUp builds a JSON body whose keys come from string resources,
 * queues the call asynchronously, and the callback sorts the reply by status code. A success body
 * goes to signUpSuccessResponse. The unauthorized, forbidden and server-down codes pass the
 * "message" field of their error body to showApiError. Every other outcome posts null on the
 * success stream, so observers must read null there as a failure.
 */
package com.evnorio.axiaparticipant.signUp

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.signUp.SignUpResponse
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

class SignUpViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Carries the parsed body on success; null is posted here for each failure path that has no
     * error message.
     */
    var signUpSuccessResponse: MutableLiveData<SignUpResponse> = MutableLiveData()
    /**
     * Set only by showApiError, and only when the error body held a "message".
     */
    var signUpErrorResponse: MutableLiveData<ErrorResponse> = MutableLiveData()
    /**
     * A single instance that showApiError refills before each post, so every error post hands
     * observers this same object.
     */
    private var errorResponse: ErrorResponse = ErrorResponse()

    companion object {
        const val TAG = "MTAG"
    }

    fun signUp(email: String, inviteCode: String) {

        val jsonObject = JsonObject()
        // The JSON field names are whatever R.string.key_email and R.string.key_invite_code hold,
        // so the server's expected keys live in resources.
        jsonObject.addProperty(getApplication<Application>().resources.getString(R.string.key_email), email)
        jsonObject.addProperty(getApplication<Application>().resources.getString(R.string.key_invite_code), inviteCode)

        // A service is created from the public client factory on every call, using the application
        // context.
        val retrofitApiInterface: RetrofitApiInterface = RetrofitApiClient.getRetrofitPublicClient(
            getApplication()
        ).create(RetrofitApiInterface::class.java)

        val call = retrofitApiInterface.signUp(jsonObject)

        // enqueue returns at once; the outcome arrives later in onResponse or onFailure.
        call.enqueue(object : Callback<SignUpResponse> {
            override fun onResponse(
                call: Call<SignUpResponse>,
                response: Response<SignUpResponse>
            ) {
                Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")

                // 401, 403 and 500 post their message; any other status code posts null, as a
                // failure.
                when {
                    (response.code() == AppConst.CALL_SUCCESSFUL) -> {
                        if (response.body() != null) {
                            signUpSuccessResponse.postValue(response.body())
                        }
                    }
                    (response.code() == AppConst.UNAUTHORIZED) -> {
                        var errorBody: JSONObject? = null
                        // A missing, unreadable or non-JSON error body leaves errorBody null, so
                        // null is posted as a failure for that response.
                        try {
                            if (response.errorBody() != null) {
                                // string() reads the body stream and can throw IOException; a body
                                // that is not a JSON object throws JSONException.
                                errorBody = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        // optString with a null fallback gives null when "message" is absent,
                        // which sends showApiError down its failure branch.
                        showApiError(AppConst.UNAUTHORIZED, errorBody?.optString("message", null))
                    }
                    (response.code() == AppConst.FORBIDDEN) -> {
                        // Same parsing as the unauthorized branch; only the code passed on
                        // differs.
                        var errorBody: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                errorBody = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.FORBIDDEN, errorBody?.optString("message", null))
                    }
                    (response.code() == AppConst.SERVER_DOWN) -> {
                        var errorBody: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                errorBody = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.SERVER_DOWN, errorBody?.optString("message", null))
                    }
                    else -> signUpSuccessResponse.postValue(null)
                }
            }

            // Transport errors such as no connection end here and post the same null as an
            // unhandled status code.
            override fun onFailure(call: Call<SignUpResponse>, t: Throwable) {
                Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                signUpSuccessResponse.postValue(null)
            }
        })


    }

    /**
     * Posts the error when a message exists; a null message posts null on the success stream, as a
     * failure. postValue works from any thread.
     */
    fun showApiError(statusCode: Int, errorMessage: String?) {
        if (errorMessage != null) {
            errorResponse.statusCode = statusCode
            errorResponse.errorMessage = errorMessage
            signUpErrorResponse.postValue(errorResponse)
        } else {
            signUpSuccessResponse.postValue(null)
        }
    }


}
