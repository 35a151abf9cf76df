/*
 * Tests the app's FirebaseMessagingService subclass directly. The service is found by resolving
 * the MESSAGING_EVENT intent within the app package, created through Robolectric, and then given
 * RemoteMessage bundles or a new token. Notifications are checked on the shadow
 * NotificationManager, and the token in both preferences and the database.
 */
package com.britetia.marhaba

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.britetia.marhaba.chat.PrivateChatActivity
import com.britetia.marhaba.main.MainActivity
import com.britetia.marhaba.utilities.SPHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FcmTest : AppTest() {

    /** The one service that the FCM library starts: the app's resolver of MESSAGING_EVENT. */
    fun messagingService(): FirebaseMessagingService = Robolectric.buildService(Class.forName(app.packageManager
        .resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)!!.serviceInfo.name)
        .asSubclass(FirebaseMessagingService::class.java)).create().get()

    @Test
    fun pushIsShownUnlessFromThePartnerOnScreen() {
        val service = messagingService()
        // gcm.n.e set to 1 marks the bundle as a notification message. Its title and body come
        // from gcm.n.title and gcm.n.body.
        val push = { title: String ->
            service.onMessageReceived(RemoteMessage(Bundle().apply {
                putString("gcm.n.e", "1"); putString("gcm.n.title", title); putString("gcm.n.body", "salam")
            }))
        }
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // A push whose title equals PrivateChatActivity.username posts nothing. Any other title
        // posts one notification that opens MainActivity. The field is reset at the end so that
        // later tests do not see it.
        PrivateChatActivity.username = "omar"
        push("omar")
        assertEquals(0, posted.allNotifications.size)
        push("ali")
        val notification = posted.allNotifications.single()
        assertEquals(listOf("ali", "salam"), listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { notification.extras.getString(it) })
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // A push with no title is still posted. single shows that it replaced the earlier
        // notification rather than adding a second one.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.body", "untitled") }))
        assertEquals("untitled", posted.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
        PrivateChatActivity.username = null
    }

    @Test
    fun refreshedTokenIsStoredAndSent() {
        signIn("sara")
        // The new token is stored under token in preferences and under the signed-in user's
        // users_marhaba record. idle lets the database write complete.
        messagingService().onNewToken("tok-new")
        idle()
        assertEquals("tok-new", SPHelper.getData("token", "", app))
        assertEquals("tok-new", read("users_marhaba/k_sara/token"))
    }
}
