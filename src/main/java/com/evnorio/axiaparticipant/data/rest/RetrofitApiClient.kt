/*
 * Each call builds a new OkHttpClient and a new Retrofit that share one base URL and one Gson
 * converter. The view models call these methods once per request, so no client is cached here.
 */
package com.evnorio.axiaparticipant.data.rest

import android.app.Application

import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.utils.SessionManager

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import java.lang.ref.WeakReference

/**
 * Retrofit instances for the backend named by R.string.base_url. The public one sends no
 * credentials; the private one sends the stored session token as the authorization header.
 */
object RetrofitApiClient {

    fun getRetrofitPublicClient(application: Application): Retrofit {
        // A default OkHttpClient with no interceptors.
        return build(application, OkHttpClient())
    }

    fun getRetrofitPrivateClient(application: Application): Retrofit {
        // SessionManager reaches the application through a weak reference.
        val sessionManager = SessionManager(WeakReference(application))
        // The interceptor reads the stored token on every request, so the request carries whatever
        // token is stored at send time. When no token is stored, the header is still sent with
        // nothing after "Bearer"; header() replaces any existing authorization value.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("authorization", "Bearer ${sessionManager.userAccessToken.orEmpty()}")
                    .build()
            )
        }.build()
        return build(application, client)
    }

    private fun build(application: Application, client: OkHttpClient): Retrofit {
        // The Gson converter decodes bodies by their SerializedName keys. Retrofit throws if the
        // base URL does not end in a slash.
        return Retrofit.Builder()
            .baseUrl(application.getString(R.string.base_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
