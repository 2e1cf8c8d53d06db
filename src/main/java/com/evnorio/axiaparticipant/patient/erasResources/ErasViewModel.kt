package com.evnorio.axiaparticipant.patient.erasResources

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.patientProfile.StagesResponse
import com.evnorio.axiaparticipant.data.pojo.resource.ResourceResponse
import com.evnorio.axiaparticipant.data.pojo.responseOk.ResponseOk
import com.evnorio.axiaparticipant.data.rest.RetrofitApiClient
import com.evnorio.axiaparticipant.data.rest.RetrofitApiInterface

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The stages, the resource library of a stage, and a resource's read state. Each call posts its
 * body on 200, null on a network failure, and an ErrorResponse with the body's message on any other
 * status.
 */
class ErasViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val TAG = "MTAG"
    }

    var stagesSuccessResponse: MutableLiveData<StagesResponse?> = MutableLiveData()
    var resourceResponse: MutableLiveData<ResourceResponse?> = MutableLiveData()
    var responseError: MutableLiveData<ErrorResponse?> = MutableLiveData()
    var responseOk: MutableLiveData<ResponseOk?> = MutableLiveData()
    var responseUnReadOk: MutableLiveData<ResponseOk?> = MutableLiveData()

    private fun api(): RetrofitApiInterface =
        RetrofitApiClient.getRetrofitPrivateClient(getApplication()).create(RetrofitApiInterface::class.java)

    fun fetchStages() {
        api().fetchStages().enqueue(callback(stagesSuccessResponse))
    }

    fun fetchResources(stageId: String?) {
        api().fetchResources(stageId).enqueue(callback(resourceResponse))
    }

    fun markTaskDoneApi(touchPoint: String) {
        api().markTaskDone(touchPoint).enqueue(callback(responseOk))
    }

    fun markTaskUnRead(touchPoint: String) {
        api().markTaskUnRead(touchPoint).enqueue(callback(responseUnReadOk))
    }

    private fun <T> callback(success: MutableLiveData<T?>): Callback<T> = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")
            if (response.code() == 200) {
                success.postValue(response.body())
            } else {
                showApiError(response.code(), errorMessage(response))
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
            success.postValue(null)
        }
    }

    private fun errorMessage(response: Response<*>): String? {
        return try {
            response.errorBody()?.let { JSONObject(it.string()).getString("message") }
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    private fun showApiError(statusCode: Int, errorMessage: String?) {
        val errorResponse = ErrorResponse()
        errorResponse.statusCode = statusCode
        errorResponse.errorMessage = errorMessage
        responseError.postValue(errorResponse)
    }
}
