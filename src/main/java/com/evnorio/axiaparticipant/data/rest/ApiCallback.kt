package com.evnorio.axiaparticipant.data.rest

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.utils.AppConst

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A Callback that posts the body to success on 200 and null on a network failure, and an
 * ErrorResponse with the status and the error body's "message" to error on any other status. A new
 * ErrorResponse is posted each time, so an observer never sees an earlier one change.
 */
fun <T> apiCallback(success: MutableLiveData<T>, error: MutableLiveData<ErrorResponse?>): Callback<T> =
    object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            Log.d("MTAG", "onResponse() called with: call = [$call], response = [$response]")
            if (response.code() == AppConst.CALL_SUCCESSFUL) {
                success.postValue(response.body())
            } else {
                val errorResponse = ErrorResponse()
                errorResponse.statusCode = response.code()
                errorResponse.errorMessage = try {
                    response.errorBody()?.let { JSONObject(it.string()).getString("message") }
                } catch (e: JSONException) {
                    null
                } catch (e: IOException) {
                    null
                }
                error.postValue(errorResponse)
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            Log.d("MTAG", "onFailure() called with: call = [$call], t = [$t]")
            success.postValue(null)
        }
    }
