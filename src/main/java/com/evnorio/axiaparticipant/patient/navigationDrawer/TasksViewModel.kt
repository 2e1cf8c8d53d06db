/*
 * Screens call a method and observe its LiveData field. Every call goes through a new private
 * client and the shared apiCallback, so results arrive through postValue. taskErrorResponse
 * receives the failures of all four calls. Two fields are typed non-null, but apiCallback still
 * posts null to them on a network failure.
 */
package com.evnorio.axiaparticipant.patient.navigationDrawer

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.baseResource.ResourceBase
import com.evnorio.axiaparticipant.data.pojo.responseOk.ResponseOk
import com.evnorio.axiaparticipant.data.pojo.tasks.TaskResponse
import com.evnorio.axiaparticipant.data.rest.RetrofitApiClient
import com.evnorio.axiaparticipant.data.rest.RetrofitApiInterface
import com.evnorio.axiaparticipant.data.rest.apiCallback

/**
 * The task list, a task's read state and a resource's details. Each call posts its body on 200,
 * null on a network failure, and an ErrorResponse with the body's message on any other status.
 */
class TasksViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Receives TaskResponse from fetchTask.
     */
    var taskResponse: MutableLiveData<TaskResponse?> = MutableLiveData()
    /**
     * Shared by all four calls, so it does not show which call failed.
     */
    var taskErrorResponse: MutableLiveData<ErrorResponse?> = MutableLiveData()
    /**
     * Observers must still handle null, because a network failure posts null here despite the
     * non-null type.
     */
    var responseOk: MutableLiveData<ResponseOk> = MutableLiveData()
    /**
     * Kept apart from responseOk so observers can tell marking unread from marking done.
     */
    var responseUnReadOk: MutableLiveData<ResponseOk?> = MutableLiveData()
    /**
     * Typed non-null, yet it receives null on a network failure, just like responseOk.
     */
    var resourceBaseSuccessResponse: MutableLiveData<ResourceBase> = MutableLiveData()

    /**
     * A new authenticated client per call, carrying the stored token.
     */
    private fun api(): RetrofitApiInterface =
        RetrofitApiClient.getRetrofitPrivateClient(getApplication()).create(RetrofitApiInterface::class.java)

    fun fetchTask() {
        api().fetchTasks().enqueue(apiCallback(taskResponse, taskErrorResponse))
    }

    /**
     * Takes a task id, whereas ErasViewModel passes a touchPoint to the same interface method.
     */
    fun markTaskDoneApi(taskId: String) {
        api().markTaskDone(taskId).enqueue(apiCallback(responseOk, taskErrorResponse))
    }

    fun markTaskUnRead(taskId: String) {
        api().markTaskUnRead(taskId).enqueue(apiCallback(responseUnReadOk, taskErrorResponse))
    }

    /**
     * Loads a single resource's details, which post to resourceBaseSuccessResponse.
     */
    fun resourceBaseResources(resourceId: String) {
        api().getResouceDetails(resourceId).enqueue(apiCallback(resourceBaseSuccessResponse, taskErrorResponse))
    }
}
