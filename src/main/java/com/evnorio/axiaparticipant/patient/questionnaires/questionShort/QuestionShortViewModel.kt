/*
 * Sends one short text answer for a question of a questionnaire to the server and reports the
 * outcome through two LiveData streams. answerForQuestion builds a one-field JSON body, enqueues
 * the call asynchronously and sorts the response by status code. The error branches parse a
 * message out of the error body and hand it to showApiError, which posts to the error stream only
 * when a message exists. Every other outcome, including a transport failure, posts null to the
 * success stream, so observers of answerSuccessResponse must read null as failure and a non-null
 * value as success.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionShort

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

class QuestionShortViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Receives the parsed body of a successful answer, or null for any failure that carried no
     * usable error message.
     */
    var answerSuccessResponse = MutableLiveData<AnswerResponse?>()
    /**
     * Every value posted here is the same errorResponse object, so an observer only ever sees the
     * latest status and message.
     */
    var answerErrorResponse = MutableLiveData<ErrorResponse?>()
    private var errorResponse = ErrorResponse()

    fun answerForQuestion(questionnaireId: String, questionId: String, answer: String) {
        // The body holds a single property whose key comes from the key_text string resource and
        // whose value is the raw answer text.
        val bodyAnswer = JsonObject()
        bodyAnswer.addProperty(
            getApplication<Application>().resources.getString(R.string.key_text),
            answer
        )
        // A new API interface is created from the private client on every call, using the
        // application context rather than an activity.
        val apiInterface =
            RetrofitApiClient.getRetrofitPrivateClient(getApplication<Application>()).create(
                RetrofitApiInterface::class.java
            )
        val call = apiInterface.answerForQuestion(questionnaireId, questionId, bodyAnswer)
        // enqueue returns at once and the callbacks below run later; postValue is used so results
        // reach observers whichever thread the callbacks run on.
        call.enqueue(object : Callback<AnswerResponse?> {
            public override fun onResponse(
                call: Call<AnswerResponse?>,
                response: Response<AnswerResponse?>
            ) {
                Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")
                // Only 200, 401, 403 and 500 are handled; any other code posts null to the success
                // stream, as a failure.
                when (response.code()) {
                    AppConst.CALL_SUCCESSFUL -> {
                        // A successful response with an empty body posts nothing to either stream,
                        // so observers get no signal at all in that case.
                        if (response.body() != null) {
                            answerSuccessResponse.postValue(response.body())
                        }
                    }

                    AppConst.UNAUTHORIZED -> {
                        var jsonObj: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                // string() reads the error body stream, which can be consumed only
                                // once, so it is parsed a single time here.
                                jsonObj = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        // If the error body is missing or is not JSON, jsonObj stays null, the
                        // message is null and showApiError reports a failure.
                        showApiError(AppConst.UNAUTHORIZED, jsonObj?.optString("message", null))
                    }

                    AppConst.FORBIDDEN -> {
                        var jsonObj: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                jsonObj = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        // Parsing matches the UNAUTHORIZED branch: a missing or non-JSON body
                        // yields a null message.
                        showApiError(AppConst.FORBIDDEN, jsonObj?.optString("message", null))
                    }

                    AppConst.SERVER_DOWN -> {
                        var jsonObj: JSONObject? = null
                        try {
                            if (response.errorBody() != null) {
                                jsonObj = JSONObject(response.errorBody()!!.string())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        // Even for SERVER_DOWN, the server's text reaches the error stream only if
                        // the body parses and has a message field; otherwise null goes to the
                        // success stream.
                        showApiError(AppConst.SERVER_DOWN, jsonObj?.optString("message", null))
                    }

                    else -> answerSuccessResponse.postValue(null)
                }
            }

            // Failures that reach here have no status code, so they are reported as a plain null
            // on the success stream like an unhandled code.
            public override fun onFailure(call: Call<AnswerResponse?>, t: Throwable) {
                Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                answerSuccessResponse.postValue(null)
            }
        })
    }

    /**
     * Errors without a message post null to the success stream, as a failure. Status and message
     * are written into the shared instance before it is posted.
     */
    fun showApiError(statusCode: Int, errorMessage: String?) {
        // For example, a FORBIDDEN status with a message sets both fields and posts the instance,
        // while FORBIDDEN with a null message leaves errorResponse unchanged.
        if (errorMessage != null) {
            errorResponse.statusCode = statusCode
            errorResponse.errorMessage = errorMessage
            answerErrorResponse.postValue(errorResponse)
        } else {
            answerSuccessResponse.postValue(null)
        }
    }

    companion object {
        /**
         * Tag for the debug logs written in the Retrofit callbacks.
         */
        const val TAG = "MTAG"
    }
}
