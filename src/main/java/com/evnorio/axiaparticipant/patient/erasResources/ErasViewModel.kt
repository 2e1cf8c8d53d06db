/*
 * Screens call a fetch or mark method, then observe the matching LiveData field. Each method
 * builds a new authenticated client and enqueues the call. Results arrive through postValue, so it
 * is safe to call these from any thread. All four calls report to the single responseError, so
 * that field alone does not tell which call failed.
 */
package com.evnorio.axiaparticipant.patient.erasResources

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.patientProfile.StagesResponse
import com.evnorio.axiaparticipant.data.pojo.resource.ResourceResponse
import com.evnorio.axiaparticipant.data.pojo.responseOk.ResponseOk
import com.evnorio.axiaparticipant.data.rest.RetrofitApiClient
import com.evnorio.axiaparticipant.data.rest.RetrofitApiInterface
import com.evnorio.axiaparticipant.data.rest.apiCallback

/**
 * The stages, the resource library of a stage, and a resource's read state. Each call posts its
 * body on 200, null on a network failure, and an ErrorResponse with the body's message on any other
 * status.
 */
class ErasViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Receives StagesResponse from fetchStages.
     */
    var stagesSuccessResponse: MutableLiveData<StagesResponse?> = MutableLiveData()
    /**
     * Receives the library of one stage from fetchResources.
     */
    var resourceResponse: MutableLiveData<ResourceResponse?> = MutableLiveData()
    /**
     * Shared by all four calls; holds a new ErrorResponse for each non-200 status.
     */
    var responseError: MutableLiveData<ErrorResponse?> = MutableLiveData()
    /**
     * Receives the reply to markTaskDoneApi.
     */
    var responseOk: MutableLiveData<ResponseOk?> = MutableLiveData()
    /**
     * Kept apart from responseOk so observers can tell marking unread from marking done.
     */
    var responseUnReadOk: MutableLiveData<ResponseOk?> = MutableLiveData()

    /**
     * A new private client on each call, so every request carries the stored session token.
     */
    private fun api(): RetrofitApiInterface =
        RetrofitApiClient.getRetrofitPrivateClient(getApplication()).create(RetrofitApiInterface::class.java)

    fun fetchStages() {
        api().fetchStages().enqueue(apiCallback(stagesSuccessResponse, responseError))
    }

    fun fetchResources(stageId: String?) {
        api().fetchResources(stageId).enqueue(apiCallback(resourceResponse, responseError))
    }

    /**
     * Takes a non-null touchPoint, while onSubItemClickedListener.onImageClicked supplies a
     * nullable one, so callers must unwrap it first.
     */
    fun markTaskDoneApi(touchPoint: String) {
        api().markTaskDone(touchPoint).enqueue(apiCallback(responseOk, responseError))
    }

    /**
     * Posts to responseUnReadOk, not to responseOk.
     */
    fun markTaskUnRead(touchPoint: String) {
        api().markTaskUnRead(touchPoint).enqueue(apiCallback(responseUnReadOk, responseError))
    }
}
