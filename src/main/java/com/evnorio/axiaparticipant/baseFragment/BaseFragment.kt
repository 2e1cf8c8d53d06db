/*
 * Base fragment whose default view is a single TextView, plus a sign-out helper that clears stored
 * preferences and brings SignInActivity forward with an UnAuth flag.
 */
package com.evnorio.axiaparticipant.baseFragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.signIn.SignInActivity

open  class BaseFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return TextView(activity).apply { setText(R.string.hello_blank_fragment) }
    }


    fun navigateToSignInActivityUnAuth() {
        // Both !! uses need the fragment to be attached and its view to exist; calling this after
        // the view is destroyed throws.
        val prefs = context!!.getSharedPreferences("AxiaSharedPreference", Context.MODE_PRIVATE)

        prefs.edit().clear().apply()
        val mIntent = Intent(view?.context!!, SignInActivity::class.java)
        mIntent.putExtra("UnAuth", true)
        // CLEAR_TOP with SINGLE_TOP reuses a SignInActivity already in the task and drops the
        // screens above it; the host activity is not finished here.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP);
        println("Session fragmentbase");
        startActivity(mIntent)
    }

}
