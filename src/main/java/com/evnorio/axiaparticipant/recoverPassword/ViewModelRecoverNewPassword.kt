/*
 * Sends the email, reset code and new password to the password-reset endpoint and reports the
 * outcome on two LiveData streams that a screen observes. sendNewPassword builds a JSON body and
 * enqueues an asynchronous Retrofit call. Its callback sorts the HTTP status: 200 posts the
 * response body on the success stream, 401, 403 and 500 go through showApiError, and every other
 * outcome posts null on the success stream. Null on the success stream therefore means failure.
 * Both streams keep their last value, so a newly attached observer receives the previous result at
 * once.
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

class ViewModelRecoverNewPassword(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Log tag used by both callback logs; the other recovery view models use the same string.
         */
        const val TAG = "MTAG"
    }

    //ResponseOK
    private val responseOk = MutableLiveData<ResponseOk>()
    /**
     * Exposes the success stream as mutable, so callers can also post to it. It holds the reset
     * body after a 200, or null after any failure.
     */
    fun getNewPasswordSuccessLiveData(): MutableLiveData<ResponseOk> {
        return responseOk
    }

    //ErrorResponse
    private val newPasswordErrorResponse = MutableLiveData<ErrorResponse>()
    /**
     * Gets a value only when a 401, 403 or 500 error body has a "message" field. Other codes and
     * unreadable bodies post null on the success stream instead.
     */
    fun getNewPasswordErrorLiveData(): MutableLiveData<ErrorResponse> {
        return newPasswordErrorResponse
    }

    /**
     * A single instance is reused for every error. showApiError overwrites its fields and posts
     * the same object again, so an observer that kept an earlier value sees its fields change on
     * the next error.
     */
    private val errorResponse = ErrorResponse()

    //api call
    fun sendNewPassword(email: String, code: String, newPassword: String) {

        // The JSON key names come from string resources, so the names sent to the server are set
        // in resources. The three values are added as given, with no check for empty strings.
        val jsonObject = JsonObject()
        jsonObject.addProperty(
            getApplication<Application>().resources.getString(R.string.key_email),
            email
        )
        jsonObject.addProperty(
            getApplication<Application>().resources.getString(R.string.key_password),
            newPassword
        )
        jsonObject.addProperty(
            getApplication<Application>().resources.getString(R.string.key_pin),
            code
        )

        // A client and API interface are requested from RetrofitApiClient again on every call; the
        // view model keeps neither.
        val retrofitClient = RetrofitApiClient.getRetrofitPublicClient(getApplication<Application>())

        val retrofitApiInterface: RetrofitApiInterface =
            retrofitClient.create(RetrofitApiInterface::class.java)

        // This only builds the request; nothing is sent until enqueue.
        val responseOkCall = retrofitApiInterface.resetPasswordApiCall(jsonObject)

        // enqueue returns at once, and the LiveData values change later when the request finishes.
        // If this is called twice quickly, the results arrive in whatever order the requests
        // complete.
        responseOkCall.enqueue(object : Callback<ResponseOk> {
            override fun onResponse(
                call: Call<ResponseOk>,
                response: Response<ResponseOk>
            ) {
                Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")

                // Codes not listed here, such as 400 or 404, post null on the success stream, as a
                // failure.
                when (response.code()) {
                    //Success API
                    HttpURLConnection.HTTP_OK -> {
                        // On a 200, body() can still be null. That null is posted as is, and
                        // observers cannot tell it from a failure.
                        responseOk.postValue(response.body())
                    }

                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        var jObjError: JSONObject? = null
                        try {
                            if (response.errorBody() != null)
                                // string() reads the error body stream. An IOException from
                                // reading, or a JSONException from non-JSON text, is caught and
                                // printed and leaves jObjError null.
                                jObjError = JSONObject(response.errorBody()!!.string())

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        // If there is no error body or it is not valid JSON, jObjError stays null
                        // and showApiError posts null on the success stream.
                        showApiError(
                            HttpURLConnection.HTTP_UNAUTHORIZED,
                            jObjError?.optString("message", null)
                        )
                    }

                    // Example: a 403 with the error body {"message":"Invalid code"} parses,
                    // optString returns "Invalid code", and the error stream receives statusCode
                    // 403 with that message.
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

                    // The 500 case parses the body the same way. If the JSON has no "message" key,
                    // optString returns its null fallback, and the success stream gets null.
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

            // Runs when no HTTP response could be handled, such as a network error or a body that
            // could not be converted to ResponseOk. It only logs and posts null, so the throwable
            // never reaches observers.
            override fun onFailure(call: Call<ResponseOk>, t: Throwable) {
                Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                responseOk.postValue(null)
            }
        })
    }

    /**
     * A null message posts null on the success stream, as a failure. Because this uses postValue,
     * only the latest of several quick posts reaches observers.
     */
    fun showApiError(statusCode: Int, errorMessage: String?) {
        if (errorMessage != null) {
            // Both fields are set before the post, so the posted object carries this error's code
            // and message together.
            errorResponse.statusCode = statusCode
            errorResponse.errorMessage = errorMessage
            newPasswordErrorResponse.postValue(errorResponse)
        } else {
            responseOk.postValue(null)
        }
    }
}
