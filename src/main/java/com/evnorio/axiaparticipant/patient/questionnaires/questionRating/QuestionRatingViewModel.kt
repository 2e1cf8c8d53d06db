/*
 * Sends one rating answer to the server and turns the reply into LiveData events for a screen to
 * observe. answerForQuestion builds a JSON body holding the rating under a key read from string
 * resources, then enqueues the call on the private Retrofit client. The callback sorts the result
 * by status code. A success with a body goes to answerSuccessResponse, and an error status with a
 * readable message goes through showApiError to answerErrorResponse. Every other outcome,
 * including a transport failure, posts null to answerSuccessResponse, so observers must treat null
 * there as a failure.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionRating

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

class QuestionRatingViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Observed by the screen; a null value here means the request failed, not that the answer was
     * empty.
     */
    var answerSuccessResponse = MutableLiveData<AnswerResponse>()
    /**
     * Receives the shared errorResponse instance, and only when the server supplied a message.
     */
    var answerErrorResponse = MutableLiveData<ErrorResponse>()
    /**
     * Because this one object is reposted, an observer that kept an earlier value sees its fields
     * change on the next error.
     */
    private val errorResponse = ErrorResponse()

    companion object {
        const val TAG = "MTAG"
    }

    /**
     * The rating is sent as a numeric property, and the call is asynchronous, so this returns
     * before either LiveData changes. Results arrive only through the two streams above, posted
     * with postValue, which may be called from any thread.
     */
    fun answerForQuestion(questionnaireId: String, questionId: String, answer: Int) {
        val requestObject = JsonObject()
        requestObject.addProperty(
            getApplication<Application>().resources.getString(R.string.key_rating),
            answer
        )
        RetrofitApiClient.getRetrofitPrivateClient(getApplication<Application>()).create(
            RetrofitApiInterface::class.java
        ).answerForQuestion(questionnaireId, questionId, requestObject)
            .enqueue(object : Callback<AnswerResponse> {
                override fun onResponse(
                    call: Call<AnswerResponse>,
                    response: Response<AnswerResponse>
                ) {
                    Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")
                    // Declared once for all error branches and assigned only inside their try
                    // blocks, so a missing error body leaves it null.
                    var jsonObject: JSONObject? = null
                    // Only 200, 401, 403 and 500 are handled. Any other status posts null to the
                    // success stream, as a failure.
                    when (response.code()) {
                        // A success with a null body posts nothing at all, so observers receive
                        // neither a response nor a null in that case.
                        AppConst.CALL_SUCCESSFUL -> {
                            if (response.body() != null) {
                                answerSuccessResponse.postValue(response.body())
                            }
                        }
                        AppConst.UNAUTHORIZED -> {
                            // Reading errorBody().string() can throw IOException, and malformed
                            // JSON throws JSONException; both are only printed, and the branch
                            // still reports through showApiError.
                            try {
                                if (response.errorBody() != null) {
                                    jsonObject =
                                        JSONObject(response.errorBody()!!.string())
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            // If the body was missing or unparsable, jsonObject stays null.
                            // showApiError then gets a null message and reports a failure.
                            showApiError(
                                AppConst.UNAUTHORIZED,
                                jsonObject?.optString("message", null)
                            )
                        }
                        // The parsing is the same as in the unauthorized branch; only the status
                        // passed to showApiError differs.
                        AppConst.FORBIDDEN -> {
                            try {
                                if (response.errorBody() != null) {
                                    jsonObject =
                                        JSONObject(response.errorBody()!!.string())
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            showApiError(
                                AppConst.FORBIDDEN,
                                jsonObject?.optString("message", null)
                            )
                        }
                        // The same parsing again, reported with SERVER_DOWN as the status.
                        AppConst.SERVER_DOWN -> {
                            try {
                                if (response.errorBody() != null) {
                                    jsonObject =
                                        JSONObject(response.errorBody()!!.string())
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            showApiError(
                                AppConst.SERVER_DOWN,
                                jsonObject?.optString("message", null)
                            )
                        }
                        else -> answerSuccessResponse.postValue(null)
                    }
                }

                // Network errors and exceptions raised before any response arrive here, and
                // observers see them the same as an unhandled status.
                override fun onFailure(call: Call<AnswerResponse>, t: Throwable) {
                    Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                    answerSuccessResponse.postValue(null)
                }
            })
    }

    /**
     * Errors without a message post null to the success stream, as a failure. The same
     * ErrorResponse instance is updated and reposted each time.
     */
    fun showApiError(statusCode: Int, errorMessage: String?) {
        // Only a null message counts as missing, so an empty string is still posted as an error.
        if (errorMessage != null) {
            errorResponse.statusCode = statusCode
            errorResponse.errorMessage = errorMessage
            answerErrorResponse.postValue(errorResponse)
        } else {
            answerSuccessResponse.postValue(null)
        }
    }
}
