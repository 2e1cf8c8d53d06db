package com.evnorio.axiaparticipant.patient.navigationDrawer

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.baseResource.ResourceBase
import com.evnorio.axiaparticipant.data.pojo.responseOk.ResponseOk
import com.evnorio.axiaparticipant.data.pojo.tasks.TaskResponse
import com.evnorio.axiaparticipant.data.rest.RetrofitApiClient
import com.evnorio.axiaparticipant.data.rest.RetrofitApiInterface

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The task list, a task's read state and a resource's details. Each call posts its body on 200,
 * null on a network failure, and an ErrorResponse with the body's message on any other status.
 */
class TasksViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val TAG = "MTAG"
    }

    var taskResponse: MutableLiveData<TaskResponse?> = MutableLiveData()
    var taskErrorResponse: MutableLiveData<ErrorResponse?> = MutableLiveData()
    var responseOk: MutableLiveData<ResponseOk> = MutableLiveData()
    var responseUnReadOk: MutableLiveData<ResponseOk?> = MutableLiveData()
    var resourceBaseSuccessResponse: MutableLiveData<ResourceBase> = MutableLiveData()

    private fun api(): RetrofitApiInterface =
        RetrofitApiClient.getRetrofitPrivateClient(getApplication()).create(RetrofitApiInterface::class.java)

    fun fetchTask() {
        api().fetchTasks().enqueue(callback(taskResponse))
    }

    fun markTaskDoneApi(taskId: String) {
        api().markTaskDone(taskId).enqueue(callback(responseOk))
    }

    fun markTaskUnRead(taskId: String) {
        api().markTaskUnRead(taskId).enqueue(callback(responseUnReadOk))
    }

    fun resourceBaseResources(resourceId: String) {
        api().getResouceDetails(resourceId).enqueue(callback(resourceBaseSuccessResponse))
    }

    private fun <T> callback(success: MutableLiveData<T>): Callback<T> = object : Callback<T> {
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

    /**
     * A new ErrorResponse per error, so that an observer never sees an earlier one change.
     */
    private fun showApiError(statusCode: Int, errorMessage: String?) {
        val errorResponse = ErrorResponse()
        errorResponse.statusCode = statusCode
        errorResponse.errorMessage = errorMessage
        taskErrorResponse.postValue(errorResponse)
    }
}
