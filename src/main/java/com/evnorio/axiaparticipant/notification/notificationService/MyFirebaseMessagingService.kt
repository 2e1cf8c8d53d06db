/*
 * Receives Firebase Cloud Messaging events for the app. A new or refreshed registration token goes
 * to SignInViewModel.registerDevice through sendRegistrationToServer. A message with a non-empty
 * data payload has its fields read by payload key and handed to triggerNotification. That method
 * renames them to the extra keys NotificationBroadcastReceiver expects and sends an explicit
 * broadcast, and the receiver then posts the visible notification. Messages whose data map is
 * empty are ignored here.
 */
package com.evnorio.axiaparticipant.notification.notificationService

import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.notification.NotificationBroadcastReceiver
import com.evnorio.axiaparticipant.signIn.SignInViewModel
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Keys read from the message data map. A key missing from the payload yields null, and that
     * null is passed along unchanged.
     */
    companion object {
        private const val TAG = "MTAG"
        private const val CLICK_ACTION = "click_action"
        private const val TYPE_OF_NOTIFICATION = "type"
        private const val GROUP = "group"
        private const val NOTIFICATION_TITLE = "title"
        private const val NOTIFICATION_BODY = "body"
        private const val BADGE = "badge"
        private const val USER_ID = "userId"
        private const val TARGET_ID = "targetId"
        private const val TIME_TO_COMPLETE = "timeToComplete"

    }

    /**
     * Firebase calls this when a token is first issued and whenever it is replaced. Only a fixed
     * message is logged, not the token itself.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token")

        sendRegistrationToServer(token)

    }


    override fun onMessageReceived(remoteMessage: RemoteMessage) {


        Log.d(TAG, "onMessageReceived: called")
        // For notification-only messages delivered while the app is in the background, the system
        // tray shows them and this method is not called. Data messages reach it in both cases.
        if (remoteMessage.data.isNotEmpty()) {
            val notificationType = remoteMessage.data[TYPE_OF_NOTIFICATION]  //type is used to identify notification
            val groupId = remoteMessage.data[GROUP]  //group used to identify current participant group id to start flow
            val title = remoteMessage.data[NOTIFICATION_TITLE]
            val body = remoteMessage.data[NOTIFICATION_BODY]
            val badge = remoteMessage.data[BADGE]
            val userId = remoteMessage.data[USER_ID]
            val targetId = remoteMessage.data[TARGET_ID]
            val timetocomplete = remoteMessage.data[TIME_TO_COMPLETE]

            System.out.println("value" + userId);

            triggerNotification(
                notificationType,groupId,title,body,badge,userId,targetId,timetocomplete
            )
        }
    }

    /**
     * Maps the payload fields onto the receiver's extra keys, for example the payload key "group"
     * becomes "groupIdNotificationFlow". Null fields are stored as null, and the receiver reads
     * them back as "0". Because the intent names the receiver class, the broadcast goes only to
     * NotificationBroadcastReceiver in this app.
     */
    private fun triggerNotification(
        notificationType: String?,
        groupeId: String?,
        title: String?,
        body: String?,
        badge: String?,
        userid: String?,
        targetId: String?,
        timetocomplete: String?

    )
    {
        val intent = Intent(applicationContext, NotificationBroadcastReceiver::class.java)
        val bundle = Bundle()
        bundle.putString("userIdNotificationFlow",userid)
        bundle.putString("groupIdNotificationFlow",groupeId)
        bundle.putString("targetIdNotificationFlow",targetId)

        //these below attributes are required to send notification on phone
        bundle.putString("navigationNotificationtitle",title)
        bundle.putString("navigationNotificationbody",body)
        bundle.putString("navigationNotificationtimetocomplete",timetocomplete)

        // The receiver sets its own notificationFlow and notificationId on the activity intent it
        // builds, so these two values are not carried through to the tap target.
        bundle.putBoolean("notificationFlow",true)
        bundle.putInt("notificationId",0)
        intent.putExtras(bundle)
        sendBroadcast(intent)

    }

    //Task to generate manual push notification
    private fun sendNotificationOnPhone(notificationTitle: String?, notificationBody: String?, pendingIntent: PendingIntent?) {


        // Builds the same notification as NotificationBroadcastReceiver.sendNotificationOnPhone,
        // but uses this service's own application context and string lookup. Only a manufacturer
        // string containing "Xiaomi" switches the small icon to the drawable resource.
        if (pendingIntent != null) {
            getDeviceName()
            if (android.os.Build.MANUFACTURER.contains("Xiaomi")) {
                val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val notificationBuilder =
                    NotificationCompat.Builder(
                        applicationContext,
                        getString(R.string.notification_channel_id)
                    )
                        .setSmallIcon(R.drawable.ic_launcher_round)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationBody)
                        .setContentIntent(pendingIntent)
                        .setSound(soundUri)
                        .setVibrate(longArrayOf(500, 500, 500, 500, 500))
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setAutoCancel(true)

                notificationBuilder.apply {
                    NotificationManagerCompat.from(applicationContext).apply {
                        // Uses the same time-based id as the receiver: the low 32 bits of the
                        // current milliseconds. Posts within the same millisecond overwrite one
                        // another.
                        notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
                    }
                }
            } else {
                val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val notificationBuilder =
                    NotificationCompat.Builder(
                        applicationContext,
                        getString(R.string.notification_channel_id)
                    )
                        .setSmallIcon(R.mipmap.ic_launcher_round)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationBody)
                        .setContentIntent(pendingIntent)
                        .setSound(soundUri)
                        .setVibrate(longArrayOf(500, 500, 500, 500, 500))
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setAutoCancel(true)

                notificationBuilder.apply {
                    NotificationManagerCompat.from(applicationContext).apply {
                        notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
                    }
                }
            }
        } else {
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder =
                NotificationCompat.Builder(
                    applicationContext,
                    getString(R.string.notification_channel_id)
                )
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationBody)
                    .setContentIntent(pendingIntent)
                    .setSound(soundUri)
                    .setVibrate(longArrayOf(500, 500, 500, 500, 500))
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setAutoCancel(true)
            notificationBuilder.apply {
                NotificationManagerCompat.from(applicationContext).apply {
                    notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
                }
            }
        }
    }


    /**
     * Case-sensitive prefix check. When the model already begins with the manufacturer name, only
     * the model is returned, capitalized. Otherwise the result is "Manufacturer model", with only
     * the manufacturer capitalized.
     */
    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        if (model.startsWith(manufacturer)) {
            return capitalize(model)
        } else {
            return (capitalize(manufacturer)
                    + " " + model)
        }
    }


    /**
     * Capitalizes the first letter found after the start of the string or after any whitespace.
     * Characters that are neither letters nor whitespace pass through without ending that wait. So
     * "mi 9se" becomes "Mi 9Se", and an empty input is returned as is.
     */
    private fun capitalize(str: String): String {
        if (TextUtils.isEmpty(str)) {
            return str
        }
        val arr = str.toCharArray()
        var capitalizeNext = true
        val phrase = StringBuilder()
        for (c in arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c))
                capitalizeNext = false
                continue
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c)
        }

        return phrase.toString()
    }

    /**
     * Hands the application object and the new token to SignInViewModel.registerDevice. This runs
     * on every token delivered to onNewToken.
     */
    private fun sendRegistrationToServer(token: String) {
        SignInViewModel.registerDevice(application, token)
    }
}
