/*
 * Sends a partner's name and password to the complete-sign-up endpoint with a bearer token, then
 * reports the result through two LiveData fields. completeSignUp builds the body, queues the call
 * and sorts the reply by status code. Error messages that can be read go through showApiError into
 * signUpErrorResponse, and a parsed 200 body goes to completeSignUpSuccessResponse. Most other
 * outcomes, including network failures, post null to completeSignUpSuccessResponse, so an observer
 * must treat a null success value as a failure.
 */
package com.evnorio.axiaparticipant.partner.welcome

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.completeSignUp.CompleteSignUpResponse
import com.evnorio.axiaparticipant.data.rest.RetrofitApiClient
import com.evnorio.axiaparticipant.data.rest.RetrofitApiInterface
import com.google.gson.JsonObject
import java.io.IOException
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PartnerSignUpViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Receives the parsed body of a 200 reply, or null when a call fails without a readable error
     * message.
     */
    var completeSignUpSuccessResponse = MutableLiveData<CompleteSignUpResponse>()
    var signUpErrorResponse = MutableLiveData<ErrorResponse>()
    /**
     * One instance is reused for every error: each error overwrites its fields and posts the same
     * object again.
     */
    private val errorResponse = ErrorResponse()

    companion object {
        const val TAG = "MTAG"
    }

    /**
     * Returns at once, and the outcome arrives later on one of the two LiveData fields.
     */
    fun completeSignUp(name: String?, password: String, token: String?) {

        // Build the request body.
        val jsonObject = JsonObject()
        // The JSON keys come from string resources, so the field names the server expects are set
        // there and not in this code.
        jsonObject.addProperty(getApplication<Application>().resources.getString(R.string.key_name), name)
        jsonObject.addProperty(getApplication<Application>().resources.getString(R.string.key_password), password)

        // Initialize the object of interface.
        val retrofitApiInterface: RetrofitApiInterface = RetrofitApiClient.getRetrofitPublicClient(getApplication()).create(
            RetrofitApiInterface::class.java
        )

        // Call method.
        val responseCall: Call<CompleteSignUpResponse> =
            retrofitApiInterface.completeSignUp("Bearer $token", jsonObject)

        // Enqueue for async callback.
        responseCall.enqueue(object : Callback<CompleteSignUpResponse> {

            override fun onResponse(
                call: Call<CompleteSignUpResponse>,
                response: Response<CompleteSignUpResponse>
            ) {
                Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")

                // 200, 401, 403 and 500 are handled. Any other status posts null to the success
                // LiveData as a failure.
                when (response.code()) {
                    // A 200 reply whose body is null posts nothing to either LiveData.
                    HttpURLConnection.HTTP_OK -> if (response.body() != null) completeSignUpSuccessResponse.postValue(response.body())
                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        var jsonErrorObject: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                // The error body is read once as text and parsed as JSON. A read
                                // or parse failure is only logged and leaves the object null,
                                // which then yields a null message.
                                jsonErrorObject = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        // optString with a null fallback gives null when the JSON has no message
                        // field, which sends showApiError down its failure branch.
                        showApiError(HttpURLConnection.HTTP_UNAUTHORIZED, jsonErrorObject?.optString("message", null))
                    }
                    HttpURLConnection.HTTP_FORBIDDEN -> {
                        var jsonErrorObject: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                jsonErrorObject = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(HttpURLConnection.HTTP_FORBIDDEN, jsonErrorObject?.optString("message", null))
                    }
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                        var jsonErrorObject: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                jsonErrorObject = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(HttpURLConnection.HTTP_INTERNAL_ERROR, jsonErrorObject?.optString("message", null))
                    }
                    else -> completeSignUpSuccessResponse.postValue(null)
                }
            }

            // Retrofit calls this when no usable HTTP response was obtained, for example on a lost
            // connection or a timeout. HTTP error codes arrive in onResponse instead.
            override fun onFailure(call: Call<CompleteSignUpResponse>, t: Throwable) {
                Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                completeSignUpSuccessResponse.postValue(null)
            }
        })

    }

    /**
     * Stores the status code together with the server's message, so the posted ErrorResponse
     * carries both for a 401, 403 or 500 reply.
     */
    fun showApiError(statusCode: Int, errMsg: String?) {
        // When the message is null (the error body is missing, is not JSON or has no message), null
        // is posted to the success LiveData, which observers treat as a failure.
        if (errMsg != null) {
            errorResponse.statusCode = statusCode
            errorResponse.errorMessage = errMsg
            signUpErrorResponse.postValue(errorResponse)
        } else {
            completeSignUpSuccessResponse.postValue(null)
        }
    }
}
