/*
 * Fetches the help contact list over Retrofit and publishes the outcome through two LiveData
 * fields that the screen observes. fetchHelp builds an API interface from the private client,
 * enqueues the request and returns at once. The callback later routes by status code, and the
 * error statuses pass through showApiError, which chooses between the error channel and a null
 * result. Both channels are set with postValue.
 */
package com.evnorio.axiaparticipant.bottomSheet

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.help.HelpResponse
import com.evnorio.axiaparticipant.data.rest.RetrofitApiClient
import com.evnorio.axiaparticipant.data.rest.RetrofitApiInterface
import com.evnorio.axiaparticipant.utils.AppConst
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Loads help contacts. A 200 response goes to providerResponse; handled error codes with a message
 * go to providerErrorResponse; any other error posts null to providerResponse.
 */
class HelpViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        const val TAG = "MTAG"
    }

    /**
     * Null here means the load failed or returned an unhandled status, so an observer must check
     * for null before reading contacts.
     */
    var providerResponse = MutableLiveData<HelpResponse>()
    var providerErrorResponse = MutableLiveData<ErrorResponse>()
    /**
     * One instance is reused for every error. Each error overwrites its fields and posts the same
     * object again, so an observer that keeps a reference also sees later errors.
     */
    private val errorResponse = ErrorResponse()

    fun fetchHelp() {
        // A new interface is built on each call, so calling twice sends two requests, and
        // whichever answers last sets the value.
        val retroInterface = RetrofitApiClient.getRetrofitPrivateClient(getApplication())
            .create(RetrofitApiInterface::class.java)
        val apiCallback: Callback<HelpResponse> = object : Callback<HelpResponse> {
            override fun onResponse(
                call: Call<HelpResponse>,
                response: Response<HelpResponse>
            ) {
                Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")
                // 401, 403 and 500 are read for a message. Any other status posts null to
                // providerResponse.
                when (response.code()) {
                    // postValue hands the value to the main thread; if two posts land before it
                    // runs, observers get only the second.
                    AppConst.CALL_SUCCESSFUL -> providerResponse.postValue(response.body())
                    AppConst.UNAUTHORIZED -> {
                        var errorResponseObject: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                // string() consumes the error body, so it is read once into the
                                // JSON object; for example {"message":"Session expired"} becomes
                                // showApiError(UNAUTHORIZED, "Session expired").
                                errorResponseObject = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            // After a parse or read failure the object stays null and showApiError
                            // gets null.
                            e.printStackTrace()
                        } catch (ex: IOException) {
                            ex.printStackTrace()
                        }
                        // optString gives null when the error JSON has no "message" key.
                        showApiError(
                            AppConst.UNAUTHORIZED,
                            if (errorResponseObject != null) errorResponseObject.optString("message", null) else null
                        )
                    }
                    // This branch uses the same read-and-parse steps as the unauthorized branch;
                    // only the status passed on differs.
                    AppConst.FORBIDDEN -> {
                        var errorResponseObject: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                errorResponseObject = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (ex: IOException) {
                            ex.printStackTrace()
                        }
                        showApiError(
                            AppConst.FORBIDDEN,
                            if (errorResponseObject != null) errorResponseObject.optString("message", null) else null
                        )
                    }
                    // A SERVER_DOWN response whose body is not JSON, such as an HTML page, fails
                    // to parse and ends as a null providerResponse.
                    AppConst.SERVER_DOWN -> {
                        var errorResponseObject: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                errorResponseObject = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (ex: IOException) {
                            ex.printStackTrace()
                        }
                        showApiError(
                            AppConst.SERVER_DOWN,
                            if (errorResponseObject != null) errorResponseObject.optString("message", null) else null
                        )
                    }
                    else -> providerResponse.postValue(null)
                }
            }

            // Retrofit calls this for transport errors and for bodies that fail to convert; the
            // null posted here looks the same to observers as an unhandled status.
            override fun onFailure(call: Call<HelpResponse>, t: Throwable) {
                Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                providerResponse.postValue(null)
            }
        }


        // enqueue runs the call asynchronously, so fetchHelp returns before any value is posted.
        retroInterface.fetchContacts().enqueue(apiCallback)
    }

    /**
     * A null message posts null to providerResponse, as a failure, and leaves the shared
     * errorResponse unchanged.
     */
    fun showApiError(statusCode: Int, errorMessage: String?) {
        // For example, showApiError(FORBIDDEN, "Access denied") sets statusCode and errorMessage
        // on the shared object and posts it, leaving providerResponse untouched.
        if (errorMessage != null) {
            errorResponse.statusCode = statusCode
            errorResponse.errorMessage = errorMessage
            providerErrorResponse.postValue(errorResponse)
        } else {
            providerResponse.postValue(null)
        }
    }

}
