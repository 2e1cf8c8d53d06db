/*
 * Fetches a single provider record over Retrofit and publishes it through the provider LiveData,
 * with handled API errors going to providerErrorResponse. fetchSurgeon builds the API interface,
 * enqueues the request and returns at once. The callback handles five error statuses with one
 * repeated pattern: read the error body, parse it as JSON, pull an optional "message", and hand
 * the status and message to showApiError. A null on provider covers every other failure: transport
 * errors, unreadable error bodies, missing messages and unlisted statuses.
 */
package com.evnorio.axiaparticipant.bottomSheet

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.surgeon.ProviderResponse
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
 * Loads the provider record. A 200 response goes to provider; handled error codes with a message
 * go to providerErrorResponse; any other error posts null to provider.
 */
class SurgeonViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        const val TAG = "MTAG"
    }

    /**
     * Observers get a ProviderResponse on success and null on failure, and this field alone cannot
     * tell one failure kind from another.
     */
    var provider = MutableLiveData<ProviderResponse>()
    var providerErrorResponse = MutableLiveData<ErrorResponse>()
    /**
     * This object is changed and posted again for each error, so successive posts carry the same
     * instance, and an observer that keeps it sees the latest status and message.
     */
    private val errorResponse = ErrorResponse()

    fun fetchSurgeon() {
        // An interface is built per call, and nothing cancels an earlier request, so overlapping
        // calls each post their own result.
        val retroInterface = RetrofitApiClient.getRetrofitPrivateClient(getApplication())
            .create(RetrofitApiInterface::class.java)
        val apiCallback: Callback<ProviderResponse> = object : Callback<ProviderResponse> {
            override fun onResponse(
                call: Call<ProviderResponse>,
                response: Response<ProviderResponse>
            ) {
                Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")
                // 400, 401, 403, 405 and 500 are read for a message. Any other status posts null
                // to provider.
                when (response.code()) {
                    // The converted body is posted as it is, and no field of ProviderResponse is
                    // checked here.
                    AppConst.CALL_SUCCESSFUL -> provider.postValue(response.body())
                    AppConst.UNAUTHORIZED -> {
                        var errorResponseObject: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                // The body is read only when present, and string() consumes it, so
                                // this single read feeds the JSON parse.
                                errorResponseObject = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            // If parsing or reading fails, the object stays null and showApiError
                            // receives null.
                            e.printStackTrace()
                        } catch (ex: IOException) {
                            ex.printStackTrace()
                        }
                        // optString gives null if the error JSON lacks a "message" key.
                        showApiError(
                            AppConst.UNAUTHORIZED,
                            if (errorResponseObject != null) errorResponseObject.optString("message", null) else null
                        )
                    }
                    // BAD_REQUEST uses the same steps; for example an error body
                    // {"message":"Invalid id"} posts an error with statusCode BAD_REQUEST and that
                    // message.
                    AppConst.BAD_REQUEST -> {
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
                            AppConst.BAD_REQUEST,
                            if (errorResponseObject != null) errorResponseObject.optString("message", null) else null
                        )
                    }
                    // FORBIDDEN uses the same steps; with an empty error body the parse throws,
                    // the object stays null, and provider receives null.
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
                    // NOT_ALLOWED uses the same steps and passes its own status code on.
                    AppConst.NOT_ALLOWED -> {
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
                            AppConst.NOT_ALLOWED,
                            if (errorResponseObject != null) errorResponseObject.optString("message", null) else null
                        )
                    }
                    // SERVER_DOWN uses the same steps; a JSON body with no "message" key also ends
                    // as a null provider value.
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
                    else -> provider.postValue(null)
                }
            }

            // The Throwable is only logged, and observers see the same null as for an unhandled
            // status.
            override fun onFailure(call: Call<ProviderResponse>, t: Throwable) {
                Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                provider.postValue(null)
            }
        }


        // The call is asynchronous, so results arrive later through the callback above, after
        // fetchSurgeon has returned.
        retroInterface.fetchSurgeon().enqueue(apiCallback)
    }

    /**
     * Errors without a message post null to provider, as a failure. The status code is stored only
     * when a message is present.
     */
    fun showApiError(statusCode: Int, errorMessage: String?) {
        // Only a non-null message reaches the error channel; for example (NOT_ALLOWED, "Method not
        // allowed") updates both fields and posts the shared object.
        if (errorMessage != null) {
            errorResponse.statusCode = statusCode
            errorResponse.errorMessage = errorMessage
            providerErrorResponse.postValue(errorResponse)
        } else {
            provider.postValue(null)
        }
    }

}
