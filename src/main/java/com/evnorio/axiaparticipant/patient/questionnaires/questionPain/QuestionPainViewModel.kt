/*
 * Sends one pain answer to the server and reports the outcome through two LiveData streams that a
 * screen observes. answerForQuestion builds a one-property JSON body and enqueues the request, so
 * it returns at once and the result arrives later in the Retrofit callback. A parsed success body
 * goes to answerSuccessResponse. An error status whose body carries a message goes through
 * showApiError to answerErrorResponse. Every other outcome posts null to answerSuccessResponse, so
 * observers must treat null there as failure.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionPain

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

class QuestionPainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val TAG = "MTAG"
    }

    /**
     * Receives the parsed body of a successful answer, or null as the shared failure signal from
     * onFailure, unlisted status codes and error bodies without a message.
     */
    var answerSuccessResponse = MutableLiveData<AnswerResponse>()
    /**
     * Receives the status code and server message for the 401, 403 and 500 branches, but only when
     * the error body has a message field.
     */
    var answerErrorResponse = MutableLiveData<ErrorResponse>()
    private var errorResponse = ErrorResponse()

    fun answerForQuestion(questionnaireId: String, questionId: String, answer: Int) {
        // The body holds a single property keyed by the R.string.key_pain resource, so an answer
        // of 4 sends that key mapped to 4; the questionnaire and question ids go to the call as
        // separate arguments.
        val jsonObject = JsonObject().apply {
            addProperty(
                getApplication<Application>().resources.getString(R.string.key_pain),
                answer
            )
        }
        // A client and service proxy are created from the application context on every call, and
        // enqueue runs the request asynchronously, so nothing is returned here.
        RetrofitApiClient.getRetrofitPrivateClient(getApplication())
            .create(RetrofitApiInterface::class.java)
            .answerForQuestion(questionnaireId, questionId, jsonObject)
            .enqueue(object : Callback<AnswerResponse> {
                override fun onResponse(
                    call: Call<AnswerResponse>,
                    response: Response<AnswerResponse>
                ) {
                    Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")
                    // Only 200, 401, 403 and 500 are handled. Any other status code posts null to
                    // the success stream, as a failure.
                    when (response.code()) {
                        AppConst.CALL_SUCCESSFUL -> {
                            // A success with an empty body posts nothing to either stream, so
                            // observers get no value for that case.
                            if (response.body() != null) {
                                answerSuccessResponse.postValue(response.body())
                            }
                        }
                        AppConst.UNAUTHORIZED -> {
                            var jObjError: JSONObject? = null
                            try {
                                if (response.errorBody() != null) {
                                    // string() consumes the error body, so it can be read only
                                    // once. If parsing fails, jObjError stays null and a failure is
                                    // reported.
                                    jObjError = JSONObject(response.errorBody()!!.string())
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            // optString with a null fallback gives null when the field is absent
                            // or parsing failed, and showApiError then reports a plain failure
                            // instead of an error.
                            showApiError(AppConst.UNAUTHORIZED, jObjError?.optString("message", null))
                        }
                        AppConst.FORBIDDEN -> {
                            // Same parsing as the 401 branch, tagged with the 403 code.
                            var jObjError: JSONObject? = null
                            try {
                                if (response.errorBody() != null) {
                                    jObjError = JSONObject(response.errorBody()!!.string())
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            showApiError(AppConst.FORBIDDEN, jObjError?.optString("message", null))
                        }
                        AppConst.SERVER_DOWN -> {
                            // Same parsing again, tagged with the 500 code.
                            var jObjError: JSONObject? = null
                            try {
                                if (response.errorBody() != null) {
                                    jObjError = JSONObject(response.errorBody()!!.string())
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            showApiError(AppConst.SERVER_DOWN, jObjError?.optString("message", null))
                        }
                        else -> answerSuccessResponse.postValue(null)
                    }
                }

                override fun onFailure(
                    call: Call<AnswerResponse>,
                    t: Throwable
                ) {
                    Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                    // Network errors and failures while building the request or converting the
                    // response end here, and are reported like any other failure, as null on the
                    // success stream.
                    answerSuccessResponse.postValue(null)
                }
            })
    }

    /**
     * Posts null to the success stream, as a failure, when the message is null. The same
     * ErrorResponse instance is changed and posted again each time.
     */
    fun showApiError(statusCode: Int, errorMessage: String?) {
        // For example, status 403 with a non-null message sets both fields and posts to
        // answerErrorResponse, while 403 with a null message posts null to answerSuccessResponse
        // and the code is dropped.
        if (errorMessage != null) {
            errorResponse.statusCode = statusCode
            errorResponse.errorMessage = errorMessage
            answerErrorResponse.postValue(errorResponse)
        } else {
            answerSuccessResponse.postValue(null)
        }
    }
}
