/*
 * Checks an email and PIN with the server's PIN verification endpoint and publishes the answer on
 * a success stream and an error stream. sendVerifyPinRecovery builds the JSON body and enqueues
 * the call through RetrofitApiClient.getRetrofitPrivateClient, unlike the other two recovery view
 * models, which use getRetrofitPublicClient. The callback posts a 200 body on the success stream
 * and hands 401, 403 and 500 error bodies to showApiError. Every other outcome posts null on the
 * success stream. showApiError sends a parsed message to the error stream, or null to the success
 * stream when there is none.
 */
package com.evnorio.axiaparticipant.recoverPassword

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.responseOk.ResponseOk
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

class ViewModelVerifyPin(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Log tag for the callback logs, shared in value with the other recovery view models.
         */
        const val TAG = "MTAG"
    }

    //ResponseOK
    private val verifyPin = MutableLiveData<ResponseOk>()
    /**
     * Delivers PIN results. It also receives null on failure or on a 200 with no body.
     */
    fun getVerifyPinSuccessLiveData(): MutableLiveData<ResponseOk> {
        return verifyPin
    }

    //ErrorResponse
    private val verifyPinErrorResponse = MutableLiveData<ErrorResponse>()
    /**
     * Gets a value only for 401, 403 or 500 responses whose error body has a "message" field;
     * other errors post null on the success stream.
     */
    fun getVerifyPinErrorLiveData(): MutableLiveData<ErrorResponse> {
        return verifyPinErrorResponse
    }

    /**
     * One ErrorResponse is mutated and reposted for every error, so earlier posted values change
     * along with it.
     */
    private val errorResponse = ErrorResponse()

    //api call
    fun sendVerifyPinRecovery(
        email: String, pin: String
    ) {

        // Key names come from string resources. The email and PIN are sent exactly as passed, with
        // no format or length check.
        val jsonObject = JsonObject()
        jsonObject.addProperty(
            getApplication<Application>().resources.getString(R.string.key_email), email
        )
        jsonObject.addProperty(
            getApplication<Application>().resources.getString(R.string.key_pin), pin
        )

        // This request goes through getRetrofitPrivateClient; the difference between the two
        // clients lies in RetrofitApiClient.
        val retrofitClient = RetrofitApiClient.getRetrofitPrivateClient(getApplication<Application>())

        val retrofitApiInterface: RetrofitApiInterface =
            retrofitClient.create(RetrofitApiInterface::class.java)

        // The Call is only built here; sending starts at enqueue.
        val verifyPinCall = retrofitApiInterface.verifyPinApiCall(jsonObject)

        // The method returns before any result exists. Observers learn the outcome only through
        // the two streams.
        verifyPinCall.enqueue(object : Callback<ResponseOk> {
            override fun onResponse(
                call: Call<ResponseOk>, response: Response<ResponseOk>
            ) {
                Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")

                // Codes outside 200, 401, 403 and 500 post null on the success stream, as a
                // failure.
                when (response.code()) {
                    //Success API
                    HttpURLConnection.HTTP_OK -> {
                        // The whole ResponseOk is passed through. This view model reads none of
                        // its fields to decide whether the PIN matched.
                        verifyPin.postValue(response.body())
                    }

                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        var jObjError: JSONObject? = null
                        try {
                            // string() reads the error body. A read failure or non-JSON text is
                            // caught and printed, which leaves jObjError null.
                            if (response.errorBody() != null) jObjError =
                                JSONObject(response.errorBody()!!.string())

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        // If the body is absent or unparseable, the null message makes
                        // showApiError post null on the success stream.
                        showApiError(
                            HttpURLConnection.HTTP_UNAUTHORIZED, jObjError?.optString("message", null)
                        )
                    }

                    // Example: a 403 with {"message":"Wrong PIN"} makes optString return "Wrong
                    // PIN", and the error stream receives statusCode 403 with that text.
                    HttpURLConnection.HTTP_FORBIDDEN -> {
                        var jObjError: JSONObject? = null
                        try {
                            if (response.errorBody() != null) jObjError =
                                JSONObject(response.errorBody()!!.string())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(
                            HttpURLConnection.HTTP_FORBIDDEN, jObjError?.optString("message", null)
                        )
                    }

                    // Example: a 500 body of {} parses, but with no "message" key optString
                    // returns null, so verifyPin receives null.
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                        //Error de la API
                        var jObjError: JSONObject? = null
                        try {
                            if (response.errorBody() != null) jObjError =
                                JSONObject(response.errorBody()!!.string())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(
                            HttpURLConnection.HTTP_INTERNAL_ERROR, jObjError?.optString("message", null)
                        )
                    }
                    else -> verifyPin.postValue(null)
                }
            }

            // Handles network errors and unconvertible bodies, where no status code exists. It
            // logs and posts null, so the cause is not passed to observers.
            override fun onFailure(call: Call<ResponseOk>, t: Throwable) {
                Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                verifyPin.postValue(null)
            }
        })
    }

    /**
     * A null message posts null on the success stream, as a failure. Quick repeated posts collapse
     * to the last one.
     */
    fun showApiError(statusCode: Int, errorMessage: String?) {
        if (errorMessage != null) {
            // The code and message are set together before posting, so the posted object describes
            // this single error.
            errorResponse.statusCode = statusCode
            errorResponse.errorMessage = errorMessage
            verifyPinErrorResponse.postValue(errorResponse)
        } else {
            verifyPin.postValue(null)
        }
    }


}
