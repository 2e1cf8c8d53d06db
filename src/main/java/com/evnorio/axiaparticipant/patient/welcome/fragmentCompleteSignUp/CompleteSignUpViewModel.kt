package com.evnorio.axiaparticipant.patient.welcome.fragmentCompleteSignUp

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.completeSignUp.CompleteSignUpResponse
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

/**
 * Sends the name and password to complete sign-up and reports the outcome through two LiveData:
 * success or a failure (null) in completeSignUpSuccessResponse, API error messages in
 * signUpErrorResponse.
 */
class CompleteSignUpViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        const val TAG = "MTAG"
    }

     var completeSignUpSuccessResponse = MutableLiveData<CompleteSignUpResponse>()
    var signUpErrorResponse = MutableLiveData<ErrorResponse>()
    private var errorResponse: ErrorResponse = ErrorResponse()

    fun completeSignUp(
        name: String?,
        password: String?,
        token: String?
    ) {
        // Field names come from string resources. A null name or password is still added, as a
        // JSON null, because Gson's addProperty stores null that way.
        val jsonObject = JsonObject().apply {
            addProperty(getApplication<Application>().resources
                .getString(R.string.key_name), name)
            addProperty(getApplication<Application>().resources
                .getString(R.string.key_password), password)
         }

        val retrofitApiInterface = RetrofitApiClient.getRetrofitPublicClient(getApplication())
            .create(
                RetrofitApiInterface::class.java
            )

        retrofitApiInterface.completeSignUp("Bearer $token",jsonObject)
            .enqueue(object : Callback<CompleteSignUpResponse?> {
                override fun onResponse(
                    call: Call<CompleteSignUpResponse?>,
                    response: Response<CompleteSignUpResponse?>
                ) {
                    Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")
                    // Only these four status codes are handled. Any other status posts null, as a
                    // failure.
                    when (response.code()) {
                        AppConst.CALL_SUCCESSFUL -> {
                            // A 200 with an empty body posts nothing.
                            if (response.body() != null) {
                                completeSignUpSuccessResponse.postValue(response.body())
                            }
                        }
                        AppConst.SERVER_DOWN -> {
                            // The error body can be read only once. If it is missing or is not
                            // valid JSON, json stays null, and showApiError then posts null.
                            var json: JSONObject? = null
                            try {
                                if (response.errorBody() != null) {
                                    json =
                                        JSONObject(response.errorBody()!!.string())
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            showApiError(AppConst.SERVER_DOWN, json?.optString("message", null))
                        }
                        AppConst.FORBIDDEN -> {
                            var json: JSONObject? = null
                            try {
                                if (response.errorBody() != null) {
                                    json =
                                        JSONObject(response.errorBody()!!.string())
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            showApiError(AppConst.FORBIDDEN, json?.optString("message", null))
                        }
                        AppConst.UNAUTHORIZED -> {
                            var json: JSONObject? = null
                            try {
                                if (response.errorBody() != null) {
                                    json =
                                        JSONObject(response.errorBody()!!.string())
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            showApiError(AppConst.UNAUTHORIZED, json?.optString("message", null))
                        }
                        else -> completeSignUpSuccessResponse.postValue(null)
                    }
                }

                override fun onFailure(
                    call: Call<CompleteSignUpResponse?>,
                    t: Throwable
                ) {
                    Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                    // Null marks a failure, here a transport one. The observer hides its loading
                    // indicator and shows a generic error.
                    completeSignUpSuccessResponse.postValue(null)
                }
            })
    }

    /**
     * A null message posts null on the success stream, as a failure. The same ErrorResponse
     * instance is reused and changed on every call, so earlier posts point to the latest values.
     */
    fun showApiError(statusCode: Int, errorMessage: String?) {
        if (errorMessage != null) {
            errorResponse.statusCode = statusCode
            errorResponse.errorMessage = errorMessage
            signUpErrorResponse.postValue(errorResponse)
        } else {
            completeSignUpSuccessResponse.postValue(null)
        }
    }

}
