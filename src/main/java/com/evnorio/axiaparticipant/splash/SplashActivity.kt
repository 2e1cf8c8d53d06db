/*
 * Decides the first screen at launch and removes itself from the back stack. onCreate creates the
 * notification channel and stores a time-zone offset prefix in the session. It then routes the
 * user: a logged-in user goes to the patient or partner drawer by user type when
 * AxiaApplication.appActiveLoggedInState is 1, or else to sign-in. A user who is not logged in
 * goes to sign-up. Each navigation helper starts one activity and calls finish. A Firebase
 * instance-ID request also starts after routing, and its token is only printed.
 */
package com.evnorio.axiaparticipant.splash

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseActivity.BaseActivity
import com.evnorio.axiaparticipant.partner.partnerNavigationDrawer.PartnerNavigationDrawerActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.signIn.SignInActivity
import com.evnorio.axiaparticipant.signUp.SignUpActivity
import com.evnorio.axiaparticipant.utils.SessionManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        println("SignUpActivity : SplashActivity")
        initNotificationChannels()

        System.out.print(AxiaApplication.appActiveLoggedInState)

        // The "ZZZ" pattern formats the zone as a sign and four digits, such as "+0530" or
        // "-0800".
        val zoneOffset = SimpleDateFormat("ZZZ", Locale.getDefault()).format(System.currentTimeMillis())

        // Keeps the first three characters, the sign and the hour digits: "+0530" becomes "+05"
        // and "-0800" becomes "-08". Minutes are dropped.
        var zone: String = zoneOffset[0].toString() + zoneOffset[1] + zoneOffset[2]

        val sessionManager = SessionManager(WeakReference(this))
        sessionManager.setZone(zone)

        if (sessionManager.isUserLoggedIn()) {
            // Only the value 1 sends a logged-in user to a drawer; any other value sends them to
            // sign-in with notificationFlow false.
            if (AxiaApplication.appActiveLoggedInState == 1) {
                // Lowercasing makes "Primary" and "PRIMARY" match too; every other value,
                // including an empty one, opens the partner drawer.
                when (sessionManager.userType.toString().toLowerCase()) {
                    "primary" -> {
                        navigateToNavigationDrawerActivity()
                    }
                    else -> {
                        navigateToPartnerNavigationDrawerActivity()
                    }
                }
            } else {
                navigateToSignInActivity(false)
            }

        } else {
            navigateToSignUpActivity()
        }


        // This starts after finish() has been called; the listener still runs, but the token is
        // only printed and not saved.
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                // Get new Instance ID token
                if (!task.isSuccessful) {
                    println("Token getInstanceId failed  " + task.exception)
                    return@OnCompleteListener
                }
                // result may be null even on success, so the printed token can be "null".
                val token = task.result?.token
                println("Token $token")
            })
    }


    /**
     * Passes notificationFlow true so the partner drawer receives that flag as an extra.
     */
    private fun navigateToNotificationPartnerActivity() {
        val intent = Intent(this, PartnerNavigationDrawerActivity::class.java)
        intent.putExtra("notificationFlow", true)
        startActivity(intent)
        finish()
    }

    private fun navigateToNotificationActivity() {
        val intent = Intent(this@SplashActivity, NavigationDrawerActivity::class.java)
        intent.putExtra("notificationFlow", true)
        startActivity(intent)
        finish()
    }

    /**
     * The flag is forwarded unchanged as the "notificationFlow" extra.
     */
    private fun navigateToSignInActivity(notificationFlow: Boolean) {
        val intent = Intent(this@SplashActivity, SignInActivity::class.java)
        intent.putExtra("notificationFlow", notificationFlow)
        startActivity(intent)
        finish()
    }

    private fun initNotificationChannels() {
        // Notification Channel
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build()
            val notificationManager: NotificationManager =
                getSystemService(NotificationManager::class.java)
            val name: CharSequence = getString(R.string.notification_channel_name)
            val channelId = getString(R.string.notification_channel_id)
            val description = getString(R.string.notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH //Set the importance level
            val mChannel = NotificationChannel(channelId, name, importance)
            mChannel.description = description
            mChannel.enableLights(true)
            mChannel.lightColor = ContextCompat.getColor(this, R.color.colorAccent)
            mChannel.setShowBadge(true)
            mChannel.canShowBadge()
            // The pattern alternates off and on times in milliseconds, starting with a delay: a
            // 500 ms wait, then 500 ms on, 500 ms off, 500 ms on and 500 ms off.
            mChannel.vibrationPattern = longArrayOf(500, 500, 500, 500, 500)
            mChannel.setSound(soundUri, audioAttributes)
            // Running this on every launch with the same id does not reset settings the user has
            // changed, because the system keeps the existing channel.
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    private fun navigateToPartnerNavigationDrawerActivity() {
        val intent = Intent(this@SplashActivity, PartnerNavigationDrawerActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun navigateToNavigationDrawerActivity() {
        val intent = Intent(this@SplashActivity, NavigationDrawerActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun navigateToSignUpActivity() {
        startActivity(Intent(this@SplashActivity, SignUpActivity::class.java))
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
