/*
 * Sends the resend-invite request through Retrofit and turns the HTTP outcome into values on two
 * LiveData streams that the activity observes. sendEmailForResendInvite builds a one-field JSON
 * body and enqueues the call. Its callback posts with postValue, which can be called from any
 * thread and delivers on the main thread. A 200 response posts its body as success. A 401, 403 or
 * 500 response has the error body's "message" read and routed through showApiError. Other codes
 * and transport failures post null on the success stream.
 */
package com.evnorio.axiaparticipant.resentInviteCode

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
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ViewModelResendInvite(application: Application): AndroidViewModel(application) {

    /**
     * A null value means transport failure, an error without a message, or a 200 response with no
     * body.
     */
    private var responseOk = MutableLiveData<ResponseOk>()
    private val resendInviteErrorResponse = MutableLiveData<ErrorResponse>()
    /**
     * A single instance is overwritten and reposted for every error, so observers always receive
     * the same object, holding the fields of the latest error.
     */
    private val errorResponse: ErrorResponse = ErrorResponse()
    companion object {
        const val TAG = "MTAG"
    }

    /**
     * Returns the mutable LiveData itself, so the activity observes the exact object the callback
     * posts to.
     */
    fun fetchResendIniviteCodeSuccess(): MutableLiveData<ResponseOk> {
        return responseOk
    }

    fun fetchResendIniviteCodeError(): MutableLiveData<ErrorResponse> {
        return resendInviteErrorResponse
    }

    /**
     * Each call builds a new client and Call, and nothing here blocks a second request while one
     * is in flight.
     */
    fun sendEmailForResendInvite(email: String) {
        val postObject = JsonObject()
        // The key name comes from R.string.key_email, so the body is one property whose name is
        // that string and whose value is the email.
        postObject.addProperty(getApplication<Application>().resources.getString(R.string.key_email), email)
        val apiInterface =
            RetrofitApiClient.getRetrofitPublicClient(getApplication()).create(
                RetrofitApiInterface::class.java)
        val callResponseOkCall = apiInterface.resendInviteCode(postObject)
        val callback: Callback<ResponseOk?> = object : Callback<ResponseOk?> {
            override fun onResponse(call: Call<ResponseOk?>, response: Response<ResponseOk?>) {
                Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")
                var jObjError: JSONObject? = null

                // Only 200, 401, 403 and 500 are handled. Any other code posts null, as a
                // failure.
                when (response.code()) {
                    HttpsURLConnection.HTTP_OK -> {
                        // body() can be null on a 200 response, and that null reaches the activity
                        // as the generic error.
                        responseOk.postValue(response.body())
                    }
                    HttpsURLConnection.HTTP_UNAUTHORIZED -> {
                        // errorBody().string() consumes the stream, so it is read once here. For
                        // example, {"message":"Invalid email"} leads to showApiError(401, "Invalid
                        // email").
                        try {
                            // If the error body is absent or unreadable, jObjError stays null.
                            // showApiError then gets null and posts null as a failure.
                            if (response.errorBody() != null) jObjError =
                                JSONObject(response.errorBody()!!.string())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(
                            HttpsURLConnection.HTTP_UNAUTHORIZED,
                            jObjError?.optString("message", null)
                        )
                    }
                    // Same handling as the 401 branch, except that 403 is passed as the status
                    // code.
                    HttpsURLConnection.HTTP_FORBIDDEN -> {
                        try {
                            if (response.errorBody() != null) jObjError =
                                JSONObject(response.errorBody()!!.string())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(
                            HttpsURLConnection.HTTP_FORBIDDEN,
                            jObjError?.optString("message", null)
                        )
                    }
                    // Same handling as the 401 branch, except that 500 is passed as the status
                    // code.
                    HttpsURLConnection.HTTP_INTERNAL_ERROR -> {
                        try {
                            if (response.errorBody() != null) jObjError =
                                JSONObject(response.errorBody()!!.string())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(
                            HttpsURLConnection.HTTP_INTERNAL_ERROR,
                            jObjError?.optString("message", null)
                        )
                    }
                    else -> responseOk.postValue(null)
                }
            }

            // Retrofit calls this for failures without a usable HTTP response, such as no
            // connection, a timeout or a body the converter cannot read. The activity sees each of
            // these as the generic error.
            override fun onFailure(call: Call<ResponseOk?>, t: Throwable) {
                Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                responseOk.postValue(null)
            }
        }
        // enqueue returns at once. The activity's loader stays visible until one of the two
        // streams receives a value.
        callResponseOkCall.enqueue(callback)
    }

    /**
     * A null message posts null to responseOk, as a failure, so resendInviteErrorResponse only ever
     * carries a message.
     */
    fun showApiError(errorcode: Int, errorMessage: String?) {
        // For example, showApiError(403, "Forbidden") sets statusCode 403 and the message on the
        // shared instance, then posts it.
        if (errorMessage != null) {
            errorResponse.statusCode = errorcode
            errorResponse.errorMessage = errorMessage
            resendInviteErrorResponse.postValue(errorResponse)
        } else {
            responseOk.postValue(null)
        }
    }
}
