/*
 * Builds the complete-sign-up request body and sends it with a bearer token, turning each reply
 * into a value on one of two LiveData streams. completeSignUp assembles a Gson JsonObject whose
 * keys come from string resources, enqueues the call, and the callback sorts the reply by HTTP
 * code. Error codes with a JSON body go through showApiError, which posts the shared errorResponse
 * to signUpErrorResponse or, when there is no message, posts null to
 * completeSignUpSuccessResponse. Observers therefore read a non-null success value as completion
 * and null as a generic failure.
 */
package com.evnorio.axiaparticipant.patient.welcome.fragmentAddSupportPerson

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
 * Sends the complete-sign-up request and exposes success or network failure on
 * completeSignUpSuccessResponse, API error messages on signUpErrorResponse, and other failures as
 * null on completeSignUpSuccessResponse.
 */
class AddSupportPersonViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val TAG = "MTAG"
    }

    /**
     * Null here means failure, but a successful code with an empty body posts nothing, so that
     * reply leaves the value unchanged.
     */
    var completeSignUpSuccessResponse: MutableLiveData<CompleteSignUpResponse?> = MutableLiveData()
    var signUpErrorResponse: MutableLiveData<ErrorResponse?> = MutableLiveData()
    /**
     * Reused for every error: its fields are overwritten and the same object re-posted, so a value
     * an observer stored earlier changes too.
     */
    private var errorResponse: ErrorResponse = ErrorResponse()

    /**
     * Complete Sign Up
     */
    fun completeSignUp(
        name: String?,
        password: String?,
        supportPersonName: String?,
        supportPersonEmail: String?,
        token: String?
    ) {

        // Key names are looked up from string resources at call time, so the JSON field names live
        // in the resource files rather than in this class.
        val jsonBody: JsonObject = JsonObject()

        // Gson addProperty with a null value writes a JSON null rather than leaving the key out,
        // so a null name or password is still sent as a key.
        jsonBody.addProperty(getApplication<Application>().resources.getString(R.string.key_name), name)
        jsonBody.addProperty(
            getApplication<Application>().resources.getString(R.string.key_password),
            password
        )

        // Support person fields are sent only as a pair: if either is null both are left out, so a
        // name with a null email sends neither.
        if (supportPersonName != null && supportPersonEmail != null) {
            jsonBody.addProperty(
                getApplication<Application>().resources.getString(R.string.key_support_person_name),
                supportPersonName
            )
            jsonBody.addProperty(
                getApplication<Application>().resources.getString(R.string.key_support_person_email),
                supportPersonEmail
            )
        }

        // The token is prefixed with "Bearer " and passed as the header argument of
        // completeSignUp.
        val requestHeaderToken = "Bearer $token"

        // Each call builds a client and enqueues a fresh request; replies post in the order they
        // arrive, and postValue keeps only the latest if several land before the main thread reads
        // them.
        RetrofitApiClient.getRetrofitPublicClient(getApplication()).create(
            RetrofitApiInterface::class.java
        ).completeSignUp(requestHeaderToken, jsonBody)
            .enqueue(object : Callback<CompleteSignUpResponse?> {
                override fun onResponse(
                    call: Call<CompleteSignUpResponse?>,
                    response: Response<CompleteSignUpResponse?>
                ) {
                    Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")
                    // Codes not listed here, such as 404, post null, as a failure.
                    when {
                        response.code() == AppConst.CALL_SUCCESSFUL -> {//success
                            // A successful code with a null body posts nothing, so observers get
                            // no signal for that reply.
                            if (response.body() != null) {
                                completeSignUpSuccessResponse.postValue(response.body())
                            }
                        }
                        response.code() == AppConst.SERVER_DOWN -> {
                            var jObjError: JSONObject? = null
                            try {
                                jObjError = if (response.errorBody() != null) {
                                    // string() consumes the error body, which OkHttp allows only
                                    // once, so it is read a single time and parsed straight into a
                                    // JSONObject.
                                    JSONObject(response.errorBody()!!.string())
                                } else {
                                    // Returning here exits onResponse with nothing posted, so an
                                    // error code without a body leaves both streams unchanged.
                                    return
                                }
                            } catch (e: JSONException) {
                                // A non-JSON or unreadable body leaves jObjError null, and
                                // showApiError then posts null, as a failure.
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                            // The ?. yields null if parsing failed, and optString with a null
                            // fallback yields null when the "message" key is absent; either null
                            // sends showApiError down its failure branch.
                            showApiError(
                                AppConst.SERVER_DOWN,
                                jObjError?.optString("message", null)
                            )

                        }
                        // This branch and the ones after it repeat the same read, parse and report
                        // steps and differ only in the status code passed on, so a change to error
                        // handling has to be made in each of them.
                        response.code() == AppConst.BAD_REQUEST -> {
                            var jObjError: JSONObject? = null
                            try {
                                jObjError = if (response.errorBody() != null) {
                                    JSONObject(
                                        response.errorBody()!!.string()
                                    )
                                } else {
                                    return
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                            showApiError(
                                AppConst.BAD_REQUEST,
                                jObjError?.optString("message", null)
                            )

                        }
                        response.code() == AppConst.UNAUTHORIZED -> {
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
                                AppConst.UNAUTHORIZED,
                                jObjError?.optString("message", null)
                            )
                        }
                        response.code() == AppConst.NOT_ALLOWED -> {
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
                                AppConst.NOT_ALLOWED,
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
                        else -> completeSignUpSuccessResponse.postValue(null)
                    }
                }


                override fun onFailure(
                    call: Call<CompleteSignUpResponse?>,
                    t: Throwable
                ) {
                    Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                    // Null on the success LiveData means a failure; here the request got no HTTP
                    // response at all.
                    completeSignUpSuccessResponse.postValue(null)
                }
            })
    }

    /**
     * Show error of api
     */
    fun showApiError(
        statusCode: Int,
        errorMessage: String?
    ) {

        // A missing message posts null on the success stream, as a failure; the status code is
        // not posted alone.
        if (errorMessage != null) {
            // Both fields are written before posting; because postValue hands over the same
            // object, a second error arriving before delivery overwrites the first.
            errorResponse.statusCode = statusCode
            errorResponse.errorMessage = errorMessage
            signUpErrorResponse.postValue(errorResponse)
        } else {
            // The statusCode argument is dropped on this path, and observers of the success stream
            // see only the null.
            completeSignUpSuccessResponse.postValue(null)
        }
    }

}
