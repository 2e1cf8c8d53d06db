/*
 * Tests the push path. A data message given to the messaging service becomes a broadcast, and the
 * receiver declared in the manifest for it posts a notification. That notification's tap opens the
 * alert screen with the message's ids. The tests also check that a new device token is registered
 * with the backend for the signed-in participant, and that forty notifications posted in quick
 * succession each keep their own target.
 */
package com.evnorio.axiaparticipant.notification.notificationService

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Intent
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.notification.NotificationAlertActivity
import com.evnorio.axiaparticipant.notification.NotificationBroadcastReceiver
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.splash.SplashActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest : BackendTest() {

    /**
     * Only onCreate runs; the tests call the service's callbacks directly.
     */
    private fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    @Test
    fun aDataMessageBecomesANotificationWhoseTapOpensTheAlertScreen() {
        start(SplashActivity::class.java) // the app's start makes the notification channel
        // Drains the splash's own started activity, so later reads see only what the tap starts.
        nextStarted()
        // The message carries data only; the service turns it into the broadcast checked below.
        service().onMessageReceived(RemoteMessage.Builder("${context.getString(R.string.gcm_defaultSenderId)}@fcm.googleapis.com")
            .setData(mapOf("title" to "Before Your Surgery", "body" to "A questionnaire is waiting for you", "userId" to "p-anna",
                "group" to "g-lopez", "targetId" to "q-preop", "timeToComplete" to "5"))
            .build())

        // the system hands the broadcast to the receiver the manifest declares for it
        val broadcast = shadowOf(context).broadcastIntents.single()
        // Resolving the receiver through the package manager proves that the broadcast is routed
        // to a manifest-declared receiver. single() fails if none or several match.
        val declared = context.packageManager.queryBroadcastReceivers(broadcast, 0).single().activityInfo
        (Class.forName(declared.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(context, broadcast)

        val notifications = context.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals("Before Your Surgery", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("A questionnaire is waiting for you", notification.extras.getString(Notification.EXTRA_TEXT))
        // The notification's channel must already exist; starting the splash screen created it.
        assertNotNull(notifications.getNotificationChannel(notification.channelId))

        // Sending the tap's pending intent records the activity it starts, which is read back as
        // the next started one.
        notification.contentIntent.send()
        val tap = nextStarted()!!
        assertEquals(NotificationAlertActivity::class.java.name, tap.component!!.className)
        assertEquals("q-preop", tap.getStringExtra("targetIdNotificationFlow"))
        assertEquals("p-anna", tap.getStringExtra("userIdNotificationFlow"))
        assertEquals("g-lopez", tap.getStringExtra("groupIdNotificationFlow"))
        assertTrue(tap.getBooleanExtra("notificationFlow", false))
    }

    @Test
    fun aNewDeviceTokenIsRegisteredWithTheBackend() {
        signIn("anna@example.com", "patient123", NavigationDrawerActivity::class.java)
        service().onNewToken("push-anna-2")
        val anna = backend.store.participant("anna@example.com")!!
        // Registration is sent asynchronously, so this polls the backend's store. The device type
        // sent must be android.
        waitUntil("the device") { anna.devices.any { it.deviceToken == "push-anna-2" } }
        assertEquals("android", anna.devices.single { it.deviceToken == "push-anna-2" }.deviceType)
    }

    @Test
    fun eachNotificationsTapOpensItsOwnTarget() {
        start(SplashActivity::class.java)
        nextStarted()
        // Forty notifications are posted through the receiver directly. Each uses the same string
        // as its target and its title.
        repeat(40) {
            NotificationBroadcastReceiver().onReceive(context, Intent().putExtra("targetIdNotificationFlow", "q-$it")
                .putExtra("navigationNotificationtitle", "q-$it"))
            Thread.sleep(2) // each is posted at its own time
        }
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        // All forty remain posted, so none replaced another.
        assertEquals(40, notifications.size)
        for (notification in notifications) {
            notification.contentIntent.send()
            // Because title and target are equal, this ties each tap's extras to its own
            // notification rather than to another one's.
            assertEquals(notification.extras.getString(Notification.EXTRA_TITLE), nextStarted()!!.getStringExtra("targetIdNotificationFlow"))
        }
    }
}
