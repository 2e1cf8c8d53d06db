/*
 * Offers companion functions, called without an instance, that test whether the device has an
 * active network and show a long no-internet Snackbar with a purple background and white text.
 */
package com.evnorio.axiaparticipant.utils

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.evnorio.axiaparticipant.R
import com.google.android.material.snackbar.Snackbar

class NetworkReachability {
    private var context: Context? = null

    fun NetworkReachability(context: Context?) {
        this.context = context
    }
    companion object{

    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context
            .getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Non-null only means a default network exists; it does not check that the network can
        // reach the internet.
        return cm.activeNetwork != null
    }

    fun showInternetSnackbar(view: View, context: Context?) {
        // Create the Snackbar
        val snackbar = Snackbar.make(view, view.context.getString(R.string.no_internet), Snackbar.LENGTH_LONG)

        // Get the Snackbar's layout view
        val snackbarLayout: View = snackbar.view


        // Throws NullPointerException if context is null, though the parameter allows null; the
        // message text is read from view.context instead.
        snackbarLayout.setBackgroundColor(ContextCompat.getColor(context!!, R.color.purple))

        // Set the Snackbar text color
        val textView = snackbarLayout.findViewById<View>(R.id.snackbar_text) as TextView
        textView.setTextColor(ContextCompat.getColor(context, R.color.white))

        // Show the Snackbar
        snackbar.show()
    }
}}
