/*
 * signInUser posts the login over the public client to the two LiveData fields that the screen
 * observes. After sign-in, getDevices asks Firebase for the instance token and hands it to
 * registerDevice. registerDevice sends it over the private client, so the request carries whatever
 * session token is stored when it is sent. The reply to the device call is only logged, so
 * observers never learn whether registration worked.
 */
package com.evnorio.axiaparticipant.signIn

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.device.DeviceResponse
import com.evnorio.axiaparticipant.data.pojo.signIn.SignInResponse
import com.evnorio.axiaparticipant.data.rest.RetrofitApiClient
import com.evnorio.axiaparticipant.data.rest.RetrofitApiInterface
import com.evnorio.axiaparticipant.data.rest.apiCallback
import com.evnorio.axiaparticipant.utils.AppConst
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Signs a participant in, and registers this device's push token with the backend.
 */
class SignInViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Being in the companion, registerDevice can run without a view model instance.
     */
    companion object {
        /**
         * The same tag apiCallback logs under, so both appear under one filter.
         */
        const val TAG = "MTAG"

        /**
         * Sends the push token to /devices under the signed-in session.
         */
        fun registerDevice(application: Application, token: String?) {
            // The key names come from string resources rather than literals in this code.
            val requestBody = JsonObject()
            requestBody.addProperty(application.getString(R.string.key_device_type), AppConst.ANDROID)
            // A null token is added as JSON null rather than left out.
            requestBody.addProperty(application.getString(R.string.key_device_token), token)
            // The private client, so the session token stored at send time authorizes the request.
            RetrofitApiClient.getRetrofitPrivateClient(application).create(RetrofitApiInterface::class.java)
                .getDevices(requestBody).enqueue(object : Callback<DeviceResponse> {
                    // Every status, errors included, is only logged here.
                    override fun onResponse(call: Call<DeviceResponse>, response: Response<DeviceResponse>) {
                        Log.d(TAG, "onResponse() called with: call = [$call], response = [$response]")
                    }

                    // A network failure is only logged, and nothing is retried.
                    override fun onFailure(call: Call<DeviceResponse>, t: Throwable) {
                        Log.d(TAG, "onFailure() called with: call = [$call], t = [$t]")
                    }
                })
        }
    }

    /**
     * Private fields, exposed only through the two getters below.
     */
    private val signInSuccessLiveData: MutableLiveData<SignInResponse?> = MutableLiveData()
    private val signInErrorLiveData: MutableLiveData<ErrorResponse?> = MutableLiveData()

    fun getSignInSuccessLiveData(): MutableLiveData<SignInResponse?> = signInSuccessLiveData

    fun getSignInErrorLiveData(): MutableLiveData<ErrorResponse?> = signInErrorLiveData

    /**
     * Uses the public client, since no session token exists yet. A 200 posts SignInResponse, any
     * other status posts an ErrorResponse, and a network failure posts null to the success
     * LiveData.
     */
    fun signInUser(email: String, password: String) {
        val requestBody = JsonObject()
        requestBody.addProperty(getApplication<Application>().getString(R.string.key_email), email)
        requestBody.addProperty(getApplication<Application>().getString(R.string.key_password), password)

        RetrofitApiClient.getRetrofitPublicClient(getApplication()).create(RetrofitApiInterface::class.java)
            .signIn(requestBody).enqueue(apiCallback(signInSuccessLiveData, signInErrorLiveData))
    }

    /**
     * Takes this device's push token from Firebase and registers it; without a token nothing is
     * sent.
     */
    fun getDevices() {
        // The listener runs on the main thread when the task completes, and getApplication remains
        // valid even if the view model has been cleared by then.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // A successful task whose result is null still calls registerDevice, which then
                // sends the token as JSON null.
                registerDevice(getApplication(), task.result?.token)
            } else {
                // A failed token fetch is only logged; nothing is registered and nothing is
                // posted.
                Log.d(TAG, "getDevices: no token " + task.exception)
            }
        }
    }
}
