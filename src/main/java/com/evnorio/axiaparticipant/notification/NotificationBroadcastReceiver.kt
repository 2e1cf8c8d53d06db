/*
 * Turns a broadcast carrying notification data into a visible system notification that opens
 * NotificationAlertActivity when tapped. onReceive reads the ids, title and body from the intent
 * extras and passes them to showNotification. showNotification copies the ids into an activity
 * intent, wraps it in a PendingIntent and gives it to sendNotificationOnPhone, which builds and
 * posts the notification. startNotification is a separate path that opens the same activity at
 * once, with no notification. No state is kept between calls, so each broadcast is handled on its
 * own.
 */
package com.evnorio.axiaparticipant.notification

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.evnorio.axiaparticipant.R
import java.util.Random

class NotificationBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        intent.getIntExtra("notificationId", 0)
        System.out.println("opening BroadcastOnClick")

        //checking the bundle
        val targetidnotificationflow = intent.extras!!.getString("targetIdNotificationFlow","0")
        // intent.extras!! throws a NullPointerException if the broadcast carries no extras at all.
        // Bundle.getString with a default returns "0" both when a key is absent and when it maps
        // to null, so every value passed on is non-null.
        val useridnotificationflow = intent.extras!!.getString("userIdNotificationFlow","0")
        val groupIdnotificationflow = intent.extras!!.getString("groupIdNotificationFlow","0")

        //to send notification on phone
        val  navigationNotificationtitle = intent.extras!!.getString("navigationNotificationtitle","0")
        val  navigationNotificationbody = intent.extras!!.getString("navigationNotificationbody","0")
        val  navigationNotificationtimetocomplete = intent.extras!!.getString("navigationNotificationtimetocomplete","0")

        // Only the three ids, the title and the body affect what is shown or opened.
        showNotification(
            context,
            useridnotificationflow,
            groupIdnotificationflow,
            targetidnotificationflow,
            navigationNotificationtitle,
            navigationNotificationbody,
            navigationNotificationtimetocomplete
        )
    }

    /**
     * Builds the tap target for one notification. The random notificationId is used only as the
     * PendingIntent request code, not as the id the notification is posted under.
     */
    private fun showNotification(
        context: Context,
        useridnotificationflow: String,
        groupIdnotificationflow: String,
        targetidnotificationflow: String,
        navigationNotificationtitle: String,
        navigationNotificationbody: String,
        navigationNotificationtimetocomplete: String
    ) {

        //redirecting to flow screen
        val notificationId = Random().nextInt()
        // The application context is used because this receiver's context lives only for the
        // duration of onReceive.
        val intent = Intent(context.applicationContext,NotificationAlertActivity::class.java)
        // SINGLE_TOP delivers the intent to an existing instance through onNewIntent when that
        // activity is already on top. CLEAR_TOP finishes any activities stacked above an existing
        // instance.
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val bundle = Bundle()
        bundle.putString("userIdNotificationFlow",useridnotificationflow)
        bundle.putString("groupIdNotificationFlow",groupIdnotificationflow)
        bundle.putString("targetIdNotificationFlow",targetidnotificationflow)
        // The opened activity always gets notificationFlow true and notificationId 0, not the
        // random request code.
        bundle.putBoolean("notificationFlow",true)
        bundle.putInt("notificationId",0)
        intent.putExtras(bundle)

        // The request code is drawn from the whole int range. Two notifications that drew the
        // same code with an equal intent would share one PendingIntent, and FLAG_UPDATE_CURRENT
        // would swap in the newer extras.
        val pendingIntent = PendingIntent.getActivity(context.applicationContext,notificationId,intent, PendingIntent.FLAG_UPDATE_CURRENT)

        //custom notification starts here
        sendNotificationOnPhone(
            context,
            navigationNotificationtitle,
            navigationNotificationbody,
            pendingIntent,
        )


    }

    //Task to generate manual push notification
    private fun sendNotificationOnPhone(context: Context,notificationTitle: String?, notificationBody: String?, pendingIntent: PendingIntent?) {
        // All three branches build the same notification except for the small icon. The drawable
        // icon is used only when Build.MANUFACTURER contains "Xiaomi", with that exact case. Every
        // other case, including a null PendingIntent, uses the mipmap icon.
        if (pendingIntent != null) {
            getDeviceName()
            if (android.os.Build.MANUFACTURER.contains("Xiaomi")) {
                val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                // On Android 8.0 and later, the notification is shown only if a channel with this
                // id already exists. There, the channel's settings take the place of the priority,
                // sound and vibration set on the builder. The vibration array means: wait 500 ms,
                // vibrate 500, pause 500, vibrate 500, pause 500.
                val notificationBuilder =
                    NotificationCompat.Builder(
                        context,
                        context.getString(R.string.notification_channel_id)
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
                    NotificationManagerCompat.from(context).apply {
                        // The id is the current time in milliseconds cut to its low 32 bits, so it
                        // can be negative. Two notifications posted in the same millisecond share
                        // an id, and the later one replaces the earlier. Otherwise each one stacks
                        // as a separate entry.
                        notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
                    }
                }
            } else {
                val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val notificationBuilder =
                    NotificationCompat.Builder(
                        context,
                        context.getString(R.string.notification_channel_id)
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
                    NotificationManagerCompat.from(context).apply {
                        notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
                    }
                }
            }
        } else {
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder =
                NotificationCompat.Builder(
                    context,
                    context.getString(R.string.notification_channel_id)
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
                NotificationManagerCompat.from(context).apply {
                    notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
                }
            }
        }
    }

    /**
     * Builds a readable device name from the manufacturer and model. If the model starts with the
     * manufacturer string (case-sensitive), only the model is capitalized. Otherwise the
     * capitalized manufacturer is joined to the unchanged model. For example, manufacturer
     * "samsung" and model "SM-G991B" give "Samsung SM-G991B".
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
     * Uppercases the first letter of each whitespace-separated word and leaves every other
     * character as it is. For example, "xiaomi redmi" becomes "Xiaomi Redmi". Leading non-letters
     * do not end the wait for a letter, so "9pro" becomes "9Pro". An empty string is returned
     * unchanged.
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
     * Opens NotificationAlertActivity straight away rather than posting a notification.
     * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context, not
     * an activity. It uses the same id keys as showNotification, but notificationFlow comes from
     * the caller and no notificationId is added.
     */
    fun startNotification(context: Context,targetID: String,userID: String,groupID: String,isnotificationFlow: Boolean){
        System.out.println("OpeningNew NotificationAlertActivity")
        val intent = Intent(context.applicationContext,NotificationAlertActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("targetIdNotificationFlow",targetID)
        intent.putExtra("userIdNotificationFlow",userID)
        intent.putExtra("groupIdNotificationFlow",groupID)
        intent.putExtra("notificationFlow",isnotificationFlow)
        context.applicationContext.startActivity(intent)
    }
}
