/*
 * Asks the server to start password recovery for an email address and exposes the result on two
 * LiveData streams. sendEmailForRecovery sends a one-field JSON body with an asynchronous Retrofit
 * call. When the call completes, the callback sends a 200 body to the success stream and passes
 * 401, 403 and 500 error bodies to showApiError. Any other outcome posts null on the success
 * stream. Only a parsed error message reaches the error stream, so success observers must treat
 * null as a failure.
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

class ViewModelRecoverPassEmail(application: Application) : AndroidViewModel(application) {

    companion object {
        const val TAG = "MTAG"
    }

    //ResponseOK
    private val responseOk = MutableLiveData<ResponseOk>()
    /**
     * Exposes the success stream as mutable. It holds the 200 body, or null after any failure.
     */
    fun getEmailRecoverySuccessLiveDate(): MutableLiveData<ResponseOk> {
        return responseOk
    }

    //ErrorResponse
    private val emailRecoveryErrorResponse = MutableLiveData<ErrorResponse>()
    /**
     * Fed only by 401, 403 or 500 error bodies that contain a "message" field. Anything else
     * posts null on the success stream.
     */
    fun getEmailRecoverySuceessErrorLiveData(): MutableLiveData<ErrorResponse> {
        return emailRecoveryErrorResponse
    }

    /**
     * Reused for every error: showApiError overwrites its two fields and posts this same object
     * again.
     */
    private val errorResponse = ErrorResponse()

    //api call
    fun sendEmailForRecovery(
        email: String
    ) {

        // The email key name is read from a string resource. The email itself is sent unchanged,
        // even when it is empty.
        val jsonObject = JsonObject()
        jsonObject.addProperty(
            getApplication<Application>().resources.getString(R.string.key_email),
            email
        )

        // The client and API interface are obtained again on every send rather than kept as
        // fields.
        val retrofitClient = RetrofitApiClient.getRetrofitPublicClient(getApplication<Application>())

        val retrofitApiInterface: RetrofitApiInterface =
            retrofitClient.create(RetrofitApiInterface::class.java)

        // Building the Call sends nothing; the request starts only at enqueue.
        val responseOkCall = retrofitApiInterface.emailPassRecoveryApiCall(jsonObject)

        // The callback runs after the request finishes. postValue lets it update the streams
        // whatever thread it runs on.
        responseOkCall.enqueue(object : Callback<ResponseOk> {
            override fun onResponse(
                call: Call<ResponseOk>,
                response: Response<ResponseOk>
            ) {
                Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")

                // Any other status code posts null on the success stream, as a failure.
                when (response.code()) {
                    //Success API
                    HttpURLConnection.HTTP_OK -> {
                        // A null body on a 200 is posted unchanged, so it looks the same to
                        // observers as a failure.
                        responseOk.postValue(response.body())
                    }

                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        var jObjError: JSONObject? = null
                        try {
                            if (response.errorBody() != null)
                                // string() reads the error body. Read errors and non-JSON text are
                                // caught, which leaves jObjError null.
                                jObjError = JSONObject(response.errorBody()!!.string())

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        // A missing or non-JSON error body leaves jObjError null, and null is then
                        // posted on the success stream.
                        showApiError(
                            HttpURLConnection.HTTP_UNAUTHORIZED,
                            jObjError?.optString("message", null)
                        )
                    }

                    // Example: a 403 with {"message":"Blocked"} gives showApiError(403,
                    // "Blocked"), and the error stream receives that pair.
                    HttpURLConnection.HTTP_FORBIDDEN -> {
                        var jObjError: JSONObject? = null
                        try {
                            if (response.errorBody() != null)
                                jObjError = JSONObject(response.errorBody()!!.string())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(
                            HttpURLConnection.HTTP_FORBIDDEN,
                            jObjError?.optString("message", null)
                        )
                    }

                    // Example: a 500 whose body is plain text, not JSON, throws a JSONException
                    // that is caught. The message is then null, and the success stream receives
                    // null.
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                        //Error de la API
                        var jObjError: JSONObject? = null
                        try {
                            if (response.errorBody() != null)
                                jObjError = JSONObject(response.errorBody()!!.string())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(
                            HttpURLConnection.HTTP_INTERNAL_ERROR,
                            jObjError?.optString("message", null)
                        )
                    }
                    else -> responseOk.postValue(null)
                }
            }

            // Covers network errors and bodies that could not be converted, where no status code
            // is available. Only a log line and a null post result, and the throwable is not
            // passed on.
            override fun onFailure(call: Call<ResponseOk>, t: Throwable) {
                Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                responseOk.postValue(null)
            }
        })
    }

    /**
     * Posts null on the success stream, as a failure, when the message is null. postValue keeps
     * only the latest pending value before observers run.
     */
    fun showApiError(statusCode: Int, errorMessage: String?) {
        if (errorMessage != null) {
            // Both fields are written before the post, so the posted object describes this error.
            errorResponse.statusCode = statusCode
            errorResponse.errorMessage = errorMessage
            emailRecoveryErrorResponse.postValue(errorResponse)
        } else {
            responseOk.postValue(null)
        }
    }


}
