/*
 * Shared base for activities. Each onCreate bumps a process-wide counter. Two helpers open the
 * phone dialer with a number filled in. A sign-out helper wipes stored preferences and restarts at
 * sign-in with an UnAuth flag set.
 */
package com.evnorio.axiaparticipant.baseActivity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evnorio.axiaparticipant.signIn.SignInActivity

open abstract class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs after super.onCreate for every subclass instance, and nothing here decrements
        // it, so it counts creations rather than live activities.
        count++;
    }


    companion object {
        var count: Int = 0
    }

    fun callOn(phone: Int) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:" + phone)
        startActivity(intent)
    }

    fun callPartnerNo(phone: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:" + phone)
        startActivity(intent)
    }

    fun navigateToSignInActivityUnAuth() {
        val prefs = getSharedPreferences("AxiaSharedPreference", Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
        val mIntent = Intent(this, SignInActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the task before sign-in starts, so Back from sign-in
        // has no earlier screen to return to.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mIntent.putExtra("UnAuth", true)
        println("Session base");
        startActivity(mIntent)
        finish()
    }
}
