package com.altanex.comic.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.altanex.backend.BackendStandIn
import com.altanex.comic.MainActivity
import com.altanex.comic.notifications.InboxNotifications
import com.altanex.comic.testing.AppSession
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/**
 * Job 8.2: unread inbox messages become system notifications (once each, only with push on), and
 * the notification's tap intent opens the inbox route in MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InboxNotificationTapTest {
    private lateinit var backend: BackendStandIn

    @After
    fun stop() = backend.stop()

    @Test
    fun unreadMessageIsPostedOnceAndItsTapOpensTheInbox() {
        val app = AppSession.app
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        val profile = AppSession.signIn(backend)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancelAll()
        synchronized(backend.store) {
            backend.store.notify(profile.getString("id"), "SYSTEM", "系统通知", "作品审核通过", null, null)
        }

        InboxNotifications.setEnabled(app, enabled = false)
        assertTrue(runBlocking { InboxNotifications.poll(app) })
        assertEquals(0, shadowOf(manager).allNotifications.size)

        InboxNotifications.setEnabled(app, enabled = true)
        assertTrue(runBlocking { InboxNotifications.poll(app) })
        assertTrue(runBlocking { InboxNotifications.poll(app) })
        val posted = shadowOf(manager).allNotifications.filter { shadowOf(it).contentTitle == "系统通知" }
        assertEquals(1, posted.size)

        val tap: Intent = shadowOf(posted.single().contentIntent).savedIntent
        assertEquals(MainActivity.ACTION_OPEN_NOTIFICATIONS, tap.action)
        assertEquals(MainActivity::class.java.name, tap.component?.className)

        // The tap raises the inbox flag; the account app opens the inbox route and then reports it
        // opened, which clears the notification action from the activity's intent.
        val launched = AppSession.launch(tap)
        assertTrue(launched.screen.waitUntil { launched.activity.intent.action == Intent.ACTION_MAIN })
    }
}
