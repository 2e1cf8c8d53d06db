/*
 * Fetches the task list through the Retrofit API interface and reports the outcome on two LiveData
 * streams that a screen observes. fetchTask enqueues the call, and the callback sorts the reply by
 * HTTP code. A success posts the parsed body to taskResponse. An unauthorized, forbidden or
 * server-down reply has its JSON error body read for a "message" field and passed to showApiError,
 * which posts to taskErrorResponse, or posts null on taskResponse when there is no message.
 * Network failures and other codes post null to taskResponse, so observers read null there as a
 * failure; results go out with postValue, which can be called from any thread.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.tasks.TaskResponse
import com.evnorio.axiaparticipant.data.rest.RetrofitApiClient
import com.evnorio.axiaparticipant.data.rest.RetrofitApiInterface
import com.evnorio.axiaparticipant.utils.AppConst

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class QuestionnaireListViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val TAG = "MTAG"
    }

    /**
     * Holds the latest fetch result, where null means failure rather than an empty list; postValue
     * delivers only the newest value if several are posted before the main thread handles them.
     */
    var taskResponse: MutableLiveData<TaskResponse?> = MutableLiveData()

    var taskErrorResponse: MutableLiveData<ErrorResponse?> = MutableLiveData()
    /**
     * One shared instance is overwritten and re-posted for every error, so an observer that kept
     * an earlier value sees its fields change on the next error.
     */
    private var errorResponse: ErrorResponse = ErrorResponse()

    /**
     * Each call builds a client and enqueues a new request, and nothing cancels an earlier one, so
     * two quick calls post two results in the order their replies arrive.
     */
    fun fetchTask() {
        RetrofitApiClient.getRetrofitPrivateClient(getApplication()).create(
            RetrofitApiInterface::class.java
        ).fetchTasks().enqueue(object : Callback<TaskResponse?> {
            override fun onResponse(
                call: Call<TaskResponse?>,
                response: Response<TaskResponse?>
            ) {
                Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")

                // Codes other than 200, 401, 403 and 500 post null to taskResponse, as a failure.
                when {
                    response.code() == AppConst.CALL_SUCCESSFUL -> {
                        // Task list fetched
                        taskResponse.postValue(response.body())
                    }
                    response.code() == AppConst.UNAUTHORIZED -> {
                        var jObjError: JSONObject? = null
                        try {
                            jObjError = if (response.errorBody() != null) {
                                // string() consumes the error body, which OkHttp allows only once,
                                // so it is read a single time and parsed straight into a
                                // JSONObject.
                                JSONObject(response.errorBody()!!.string())
                            } else {
                                // With no error body this returns from onResponse without posting
                                // anything, so neither LiveData changes for this reply.
                                return
                            }
                        } catch (e: JSONException) {
                            // On an unreadable or non-JSON body jObjError stays null, showApiError
                            // receives null and reports a failure.
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        // The ?. gives null when parsing failed, and optString with a null
                        // fallback gives null when the "message" key is missing; either way
                        // showApiError takes its failure branch.
                        showApiError(
                            AppConst.UNAUTHORIZED,
                            jObjError?.optString("message", null)
                        )
                    }

                    response.code() == AppConst.FORBIDDEN -> {
                        var jObjError: JSONObject? = null
                        try {
                            jObjError = if (response.errorBody() != null) {
                                JSONObject(response.errorBody()!!.string())
                            } else {
                                return
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        showApiError(
                            AppConst.FORBIDDEN,
                            jObjError?.optString("message", null)
                        )
                    }

                    response.code() == AppConst.SERVER_DOWN -> {
                        var jObjError: JSONObject? = null
                        try {
                            jObjError = if (response.errorBody() != null) {
                                JSONObject(response.errorBody()!!.string())
                            } else {
                                return
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        showApiError(
                            AppConst.SERVER_DOWN,
                            jObjError?.optString("message", null)
                        )
                    }
                    else -> taskResponse.postValue(null)
                }
            }

            override fun onFailure(
                call: Call<TaskResponse?>,
                t: Throwable
            ) {
                Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                // A transport failure such as no connection or a timeout posts null; the Throwable
                // is only logged and is not passed on to observers.
                taskResponse.postValue(null)
            }
        })
    }

    fun showApiError(
        statusCode: Int,
        errorMessage: String?
    ) {

        // A null message posts null to taskResponse, as a failure; the status code is never
        // posted alone.
        if (errorMessage != null) {
            errorResponse.statusCode = statusCode
            errorResponse.errorMessage = errorMessage
            // Posts the reused errorResponse object carrying the code and message just written
            // into it.
            taskErrorResponse.postValue(errorResponse)
        } else {
            taskResponse.postValue(null)
        }
    }
}
