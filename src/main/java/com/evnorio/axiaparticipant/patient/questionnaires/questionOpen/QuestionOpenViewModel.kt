/*
 * Sends one open-text answer to the server and reports the outcome through two LiveData streams
 * that the question fragment observes. answerForQuestion builds a JSON body with the answer under
 * a key taken from string resources, creates a private Retrofit client and enqueues the call. The
 * callback sorts responses by HTTP code: a successful body goes to answerSuccessResponse, and
 * error codes with a readable message pass through showApiError to answerErrorResponse. All other
 * outcomes reach the fragment as null on the success stream, which it shows as a generic error.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionOpen

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.answer.AnswerResponse
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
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

class QuestionOpenViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Observed by the fragment: a value carrying an answer means the save worked, and null means
     * it failed.
     */
    var answerSuccessResponse: MutableLiveData<AnswerResponse> = MutableLiveData()
    var answerErrorResponse: MutableLiveData<ErrorResponse> = MutableLiveData()

    /**
     * One instance is reused for every error; each showApiError call overwrites its code and
     * message before posting the same object.
     */
    private var errorResponse: ErrorResponse = ErrorResponse()

    /**
     * Returns at once without a result; the outcome arrives later on one of the two streams when
     * the enqueued call completes.
     */
    fun answerForQuestion(questionnaireId: String, questionId: String,
                          answer: String) {

        val jsonObject = JsonObject()
        // The property name comes from the key_text string resource, and the value is the answer
        // exactly as passed in, already trimmed by the fragment.
        jsonObject.addProperty(
                getApplication<Application>().resources.getString(R.string.key_text), answer)

        // A new client and interface are built on every call.
        val retrofitApiInterface = RetrofitApiClient
                .getRetrofitPrivateClient(getApplication<Application>())
                .create(RetrofitApiInterface::class.java)
        val answerCall =
                retrofitApiInterface.answerForQuestion(questionnaireId,
                        questionId, jsonObject)

        answerCall.enqueue(object : Callback<AnswerResponse> {
            override fun onResponse(call: Call<AnswerResponse>, response: Response<AnswerResponse>) {
                Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")
                // Only 200, 500, 403 and 401 are handled. Any other code posts null to the success
                // stream, as a failure; a 200 with no body posts nothing.
                when {
                    response.code() == AppConst.CALL_SUCCESSFUL -> {
                        if (response.body() != null) {
                            answerSuccessResponse.postValue(response.body())
                        }
                    }
                    response.code() == AppConst.SERVER_DOWN -> {
                        // If the error body is missing, unreadable or not JSON, this stays null.
                        // The null message then means showApiError reports a failure.
                        var jsonObjectError: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                // string() reads the whole error body; text that is not a JSON
                                // object throws JSONException and leaves jsonObjectError null.
                                jsonObjectError = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        if (jsonObjectError != null) {
                            // optString with a null fallback returns null when there is no message
                            // key, so a body such as {"code":1} still counts as having no message.
                            showApiError(AppConst.SERVER_DOWN, jsonObjectError.optString("message", null))
                        } else {
                            showApiError(AppConst.SERVER_DOWN, null)
                        }
                    }
                    // Same parsing as the server-down branch; only the status code passed to
                    // showApiError differs.
                    response.code() == AppConst.FORBIDDEN -> {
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
                        if (jsonObjectError != null) {
                            showApiError(AppConst.FORBIDDEN, jsonObjectError.optString("message", null))
                        } else {
                            showApiError(AppConst.FORBIDDEN, null)
                        }
                    }
                    // Same parsing again; the fragment sends the user to sign-in for this code
                    // only when a message was found, since otherwise null goes to the success
                    // stream.
                    response.code() == AppConst.UNAUTHORIZED -> {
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
                        if (jsonObjectError != null) {
                            showApiError(AppConst.UNAUTHORIZED, jsonObjectError.optString("message", null))
                        } else {
                            showApiError(AppConst.UNAUTHORIZED, null)
                        }
                    }
                    else -> answerSuccessResponse.postValue(null)
                }
            }

            override fun onFailure(call: Call<AnswerResponse>, t: Throwable) {
                Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                // Failure is reported as a null success value rather than an error. The fragment
                // shows it as an error.
                answerSuccessResponse.postValue(null)
            }
        })
    }

    /**
     * Errors are posted only when a message is present; without one, null is posted to the
     * success stream, as a failure. postValue works from any thread and can be coalesced, so rapid
     * errors may deliver only the last one.
     */
    fun showApiError(statusCode: Int, errorMessage: String?) {
        if (errorMessage != null) {
            errorResponse.statusCode = statusCode
            errorResponse.errorMessage = errorMessage
            // The fragment reads both fields: the message for the snackbar and the code to decide
            // whether to go to sign-in.
            answerErrorResponse.postValue(errorResponse)
        } else {
            answerSuccessResponse.postValue(null)
        }
    }

    companion object {
        /**
         * Log tag shared by the onResponse and onFailure log lines.
         */
        const val TAG = "MTAG"
    }
}
