/*
 * Submits the chosen option for a questionnaire question to the server and turns the reply into
 * LiveData that the fragment observes. answerForQuestion builds a one-field JSON body and sends it
 * asynchronously through the Retrofit client. The callback then posts either the received
 * AnswerResponse on answerSuccessResponse or, for the handled error codes, an ErrorResponse
 * through showApiError. Any outcome the callback cannot turn into a response or a message posts
 * null on answerSuccessResponse, so that channel carries both success and generic failure.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionMcq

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

class QuestionMcqViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One shared instance: each error overwrites its fields and posts the same object again.
     */
    private var errorResponse: ErrorResponse = ErrorResponse()
    /**
     * Filled from the Retrofit callback with postValue, which hands the value to the main thread
     * for observers.
     */
    var answerSuccessResponse: MutableLiveData<AnswerResponse> = MutableLiveData()
    var answerErrorResponse: MutableLiveData<ErrorResponse> = MutableLiveData()

    /**
     * Called from the fragment's next button with the questionnaire id, the question id and the
     * selected option id.
     */
    fun answerForQuestion(
        questionnaireId: String, questionId: String,
        answer: String
    ) {

        // The body has a single property: its key comes from the key_option string resource and
        // its value is the option id.
        val jsonObject = JsonObject()
        jsonObject.addProperty(
            getApplication<Application>()
                .resources.getString(R.string.key_option),
            answer
        )

        // The API interface is created from the private Retrofit client on every call.
        val apiInterface =
            RetrofitApiClient.getRetrofitPrivateClient(getApplication()).create(
                RetrofitApiInterface::class.java
            )

        // enqueue returns at once; the result arrives later in onResponse or onFailure.
        apiInterface.answerForQuestion(questionnaireId, questionId, jsonObject).enqueue(
            object : Callback<AnswerResponse> {

                override fun onResponse(
                    call: Call<AnswerResponse>,
                    response: Response<AnswerResponse>
                ) {
                    Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")

                    // Only 200, 401, 403 and 500 are handled; any other code posts null to the
                    // success field, as a failure.
                    when (response.code()) {

                        AppConst.CALL_SUCCESSFUL -> {

                            when {
                                // A successful code with no body posts nothing, so observers get
                                // no update for that request.
                                response.body() != null -> {
                                    answerSuccessResponse.postValue(
                                        response.body()
                                    )
                                }
                                else -> {

                                }
                            }
                        }

                        AppConst.UNAUTHORIZED -> {
                            // If the error body is absent or fails to parse, jsonObject stays
                            // null, so showApiError receives null and reports a failure.
                            var jsonObject: JSONObject? =
                                null
                            try {
                                if (response.errorBody() != null) {
                                    jsonObject =
                                        JSONObject(
                                            response.errorBody()!!.string()
                                        )
                                }
                            } catch (exception: JSONException) {
                                exception.printStackTrace()
                            } catch (exception: IOException) {
                                exception.printStackTrace()
                            }

                            // optString with a null fallback gives null when the body has no
                            // message key, which showApiError then treats as a failure.
                            showApiError(AppConst.UNAUTHORIZED,
                                jsonObject?.optString("message", null)
                            )
                        }

                        // Parsed as for UNAUTHORIZED; the fragment sends FORBIDDEN errors to
                        // sign-in as well.
                        AppConst.FORBIDDEN -> {
                            var jsonObject: JSONObject? =
                                null
                            try {
                                if (response.errorBody() != null) {
                                    jsonObject =
                                        JSONObject(
                                            response.errorBody()!!.string()
                                        )
                                }
                            } catch (exception: JSONException) {
                                exception.printStackTrace()
                            } catch (exception: IOException) {
                                exception.printStackTrace()
                            }

                            showApiError(AppConst.FORBIDDEN,
                                jsonObject?.optString("message", null)
                            )
                        }

                        // Parsed the same way; for SERVER_DOWN the fragment only shows the
                        // message.
                        AppConst.SERVER_DOWN -> {
                            var jsonObject: JSONObject? =
                                null
                            try {
                                if (response.errorBody() != null) {
                                    jsonObject =
                                        JSONObject(
                                            response.errorBody()!!.string()
                                        )
                                }
                            } catch (exception: JSONException) {
                                exception.printStackTrace()
                            } catch (exception: IOException) {
                                exception.printStackTrace()
                            }

                            showApiError(AppConst.SERVER_DOWN,
                                jsonObject?.optString("message", null)
                            )
                        }

                        else -> answerSuccessResponse.postValue(null)
                    }
                }

                override fun onFailure(call: Call<AnswerResponse>, t: Throwable) {
                    Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")

                    // Failure posts null on the success channel, which the fragment shows as an
                    // error.
                    answerSuccessResponse.postValue(null)
                }
            }
        )
    }

    /***
     * function to show any error state to the ui
     */
    fun showApiError(statusCode: Int, errorMessage: String?) {
        // A null message posts null on the success channel, as a failure does.
        when {
            // The status code travels with the message so the fragment can choose sign-in for
            // authorization errors.
            errorMessage != null -> {
                errorResponse.statusCode = statusCode
                errorResponse.errorMessage = errorMessage
                answerErrorResponse.postValue(errorResponse)
            }
            else -> answerSuccessResponse.postValue(null)
        }
    }

    companion object {
        /**
         * Log tag for the callback's debug lines.
         */
        const val TAG = "MTAG"
    }


}
