/*
 * Fetches a questionnaire by id over Retrofit and reports the result through two LiveData streams
 * that the UI observes. fetchQuestionnaires enqueues an asynchronous call, and its callback sorts
 * the HTTP status: a successful body goes to questionnaireSuccessResponse, and the four error
 * statuses go through showApiError. showApiError posts to questionnaireErrorResponse when the
 * error body carried a message. Otherwise it posts null to the success stream, which is also what
 * transport failures and unlisted statuses post. A null on the success stream therefore means a
 * failure without a usable message.
 */
package com.evnorio.axiaparticipant.patient.questionnaires

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.questionnaire.QuestionnaireResponse
import com.evnorio.axiaparticipant.data.rest.RetrofitApiClient
import com.evnorio.axiaparticipant.data.rest.RetrofitApiInterface
import com.evnorio.axiaparticipant.utils.AppConst
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class QuestionnairesViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Carries a parsed questionnaire, or null for any failure that has no server message, so
     * observers must handle null.
     */
    var questionnaireSuccessResponse = MutableLiveData<QuestionnaireResponse>()
    /**
     * Carries the status and message for error responses whose JSON body held a message.
     */
    var questionnaireErrorResponse = MutableLiveData<ErrorResponse>()
    var errorResponse = ErrorResponse()
    fun fetchQuestionnaires(id: String) {
        // A new client and service are built on every call, so overlapping calls each post to the
        // same two streams in whatever order their responses arrive.
        val apiInterface = RetrofitApiClient.getRetrofitPrivateClient(getApplication<Application>()).create(RetrofitApiInterface::class.java)
        // enqueue runs the request off the main thread, so the callbacks use postValue, which may
        // be called from any thread. If several values are posted before the main thread runs,
        // observers see only the last one.
        apiInterface.fetchQuestionnaires(id).enqueue(object : Callback<QuestionnaireResponse> {
            override fun onResponse(call: Call<QuestionnaireResponse>, response: Response<QuestionnaireResponse>) {
                Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")
                // A status other than these five posts null to the success stream, as a failure.
                when (response.code()) {
                    // A success status with a null body posts nothing, so observers get no update
                    // at all for this call.
                    AppConst.CALL_SUCCESSFUL -> if (response.body() != null) {
                        questionnaireSuccessResponse.postValue(response.body())
                    }
                    AppConst.UNAUTHORIZED -> {
                        var jsonObjectError: JSONObject? = null
                        try {
                            // The error body can be read only once. If it is absent, unreadable or
                            // not JSON, the object stays null and showApiError reports a failure.
                            if (response.errorBody() != null) jsonObjectError = JSONObject(response.errorBody()!!.string())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        // optString returns the null fallback when the JSON has no message key,
                        // which sends showApiError down its failure branch.
                        showApiError(AppConst.UNAUTHORIZED, jsonObjectError?.optString("message", null))
                    }
                    // This branch parses the body the same way as the unauthorized branch, and so
                    // do the two below it. Only the status passed to showApiError differs.
                    AppConst.FORBIDDEN -> {
                        var jsonObjectError: JSONObject? = null
                        try {
                            if (response.errorBody() != null) jsonObjectError = JSONObject(response.errorBody()!!.string())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.FORBIDDEN, jsonObjectError?.optString("message", null))
                    }
                    AppConst.NOT_ALLOWED -> {
                        var jsonObjectError: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                jsonObjectError = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.NOT_ALLOWED, jsonObjectError?.optString("message", null))
                    }
                    AppConst.SERVER_DOWN -> {
                        var jsonObjectError: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                jsonObjectError = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        showApiError(AppConst.SERVER_DOWN, jsonObjectError?.optString("message", null))
                    }
                    else -> questionnaireSuccessResponse.postValue(null)
                }
            }

            // Retrofit calls this when no HTTP response could be obtained or processed, so there
            // is no status to report and only the null failure signal is sent.
            override fun onFailure(call: Call<QuestionnaireResponse>, t: Throwable) {
                Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                questionnaireSuccessResponse.postValue(null)
            }
        })
    }

    /**
     * Without a message, posts null to the success stream, as onFailure does. The same
     * errorResponse instance is changed and posted again each time, so an observer holding an
     * earlier value sees it change.
     */
    fun showApiError(statusCode: Int, errorMessage: String?) {
        if (errorMessage != null) {
            errorResponse.setStatusCode(statusCode)
            errorResponse.setErrorMessage(errorMessage)
            questionnaireErrorResponse.postValue(errorResponse)
        } else {
            questionnaireSuccessResponse.postValue(null)
        }
    }

    companion object {
        const val TAG = "MTAG"
    }
}
