/*
 * Runs a keyword search against the REST API and reports the result through two LiveData values
 * that a screen observes. searchResources builds the client, enqueues the call and keeps it so
 * that cancelApiCallRequest can stop it. The callback sorts each response by HTTP status. A 200
 * with a body goes to searchSuccessResponse, and a transport failure posts null there. Error
 * statuses pass through showApiError, which fills the shared ErrorResponse and posts it to
 * searchErrorResponse.
 */
package com.evnorio.axiaparticipant.search

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.search.SearchResponse
import com.evnorio.axiaparticipant.data.rest.RetrofitApiClient
import com.evnorio.axiaparticipant.data.rest.RetrofitApiInterface
import java.io.IOException
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Extends AndroidViewModel so that getApplication() can supply the Context the Retrofit client is
 * built with.
 */
class SearchViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val TAG = "MTAG"
    }

    var searchSuccessResponse = MutableLiveData<SearchResponse?>()
    var searchErrorResponse = MutableLiveData<ErrorResponse?>()
    /**
     * One ErrorResponse instance is reused: each error overwrites its status and message and posts
     * the same object again, so an observer should read its fields when notified rather than keep
     * the reference.
     */
    private val errorResponse = ErrorResponse()
    /**
     * Holds only the most recent call, because each searchResources assigns a new one here.
     */
    private var searchResponseCall: Call<SearchResponse>? = null


    fun searchResources(searchKeyword:String){
        // A new client and service proxy are created on every search rather than kept between
        // calls.
        val retrofit = RetrofitApiClient.getRetrofitPrivateClient(getApplication())
        val retrofitApiInterface =
            retrofit.create(RetrofitApiInterface::class.java)
        searchResponseCall = retrofitApiInterface.searchResources(searchKeyword)
        // enqueue runs the request asynchronously, and postValue is used below so the LiveData can
        // be set from the callback.
        searchResponseCall?.enqueue(object : Callback<SearchResponse> {
            override fun onResponse(
                call: Call<SearchResponse>,
                response: Response<SearchResponse>
            ) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]")
                // 401, 500 and 403 are read for a message; any other status is posted as an error
                // without one.
                when (response.code()) {
                    HttpURLConnection.HTTP_OK -> {
                        // A 200 with a null body posts nothing to either LiveData.
                        if (response.body() != null) {
                            searchSuccessResponse.postValue(response.body())
                        }
                    }
                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        var jObjError: JSONObject? = null
                        try {
                            if (response.errorBody() != null)
                                // The error body can be read only once. If reading or parsing it
                                // fails, jObjError stays null and showApiError gets no message.
                                jObjError = JSONObject(response.errorBody()!!.string())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        // optString with a null fallback returns null when the "message" key is
                        // absent or the body failed to parse, which sends showApiError to its
                        // generic-text branch.
                        showApiError(
                            HttpURLConnection.HTTP_UNAUTHORIZED,
                            jObjError?.optString("message", null)
                        )
                    }
                    // Same handling as the 401 branch, with 500 passed on as the status.
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                        var jObjError: JSONObject? = null
                        try {
                            if (response.errorBody() != null)
                                jObjError = JSONObject(response.errorBody()!!.string())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        showApiError(
                            HttpURLConnection.HTTP_INTERNAL_ERROR,
                            jObjError?.optString("message", null)
                        )
                    }
                    // Same handling as the 401 branch, with 403 passed on as the status.
                    HttpURLConnection.HTTP_FORBIDDEN -> {
                        var jObjError: JSONObject? = null
                        try {
                            if (response.errorBody() != null)
                                jObjError = JSONObject(response.errorBody()!!.string())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        showApiError(
                            HttpURLConnection.HTTP_FORBIDDEN,
                            jObjError?.optString("message", null)
                        )
                    }
                    else -> showApiError(response.code(), null)
                }
            }

            override fun onFailure(call: Call<SearchResponse>, t: Throwable) {
                Log.d(TAG, "onFailure() called with: call = [" + call + "], t = [" + t + "]")
                // Only the success LiveData is set here; searchErrorResponse receives nothing for
                // a transport failure.
                searchSuccessResponse.postValue(null)
            }
        })
    }

    /**
     * Recurses at most once, because the null branch calls back with a non-null string. For
     * example, showApiError(404, null) ends by posting statusCode 404 with "Something went wrong".
     */
    fun showApiError(statusCode:Int, errorMessage:String?) {
        // A null message means the error body held none, and the error is posted with the generic
        // text (a null on searchSuccessResponse is also what a cancelled search posts).
        if(errorMessage !=null) {
            errorResponse.statusCode = statusCode
            errorResponse.errorMessage = errorMessage
            searchErrorResponse.postValue(errorResponse)
        } else {
            showApiError(statusCode, "Something went wrong")
        }
    }

    /**
     * Does nothing before the first search; afterwards it cancels only the call stored by the
     * latest searchResources.
     */
    fun cancelApiCallRequest() {
        if (searchResponseCall != null) {
            searchResponseCall?.cancel()
        }
    }



}
