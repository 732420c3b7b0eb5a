package com.altanex.comic.app

import com.altanex.backend.BackendStandIn
import com.altanex.comic.notifications.InboxNotifications
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.DeviceSteps
import com.altanex.comic.testing.ScreenDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs 8.1 and 8.2: the inbox through MainActivity, and the background poll as Android runs it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationJobsTest {
    private lateinit var backend: BackendStandIn
    private lateinit var profileId: String

    @After
    fun stop() = backend.stop()

    private fun signIn() {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        profileId = AppSession.signIn(backend).getString("id")
    }

    private fun notice(kind: String, title: String, body: String, actor: String? = null): String = synchronized(backend.store) {
        backend.store.notify(profileId, kind, title, body, actor, null)
        backend.store.notifications.values.last().id
    }

    private fun read(id: String) = synchronized(backend.store) { backend.store.notifications[id]?.read }

    @Test
    fun inboxOpensMarksReadDeletesAndReadsAll() {
        signIn()
        val author = synchronized(backend.store) { backend.store.accounts.values.first().id }
        val system = notice("SYSTEM", "版本更新", "新版本已发布")
        val like = notice("LIKE", "收到点赞", "青柠漫画社 赞了你的作品", author)
        val task = notice("TASK", "生成完成", "你的图片已生成完成")
        val follow = notice("FOLLOW", "新的关注", "有人关注了你", author)
        val screen = AppSession.launch().screen
        screen.tap("home-notifications")
        assertTrue(screen.shows("互动通知未读"))

        screen.tap("系统通知")
        screen.tap("版本更新")
        assertTrue(screen.shows("新版本已发布"))
        assertTrue(screen.waitUntil { read(system) == true })
        screen.tap("返回")
        screen.tap("返回")

        screen.tap("互动通知")
        assertTrue(screen.shows("收到点赞"))
        screen.tap("删除通知 收到点赞")
        assertTrue(screen.waitUntil { read(like) == null })
        // A follow notice opens the follower's page (once the list has reloaded after the delete).
        screen.waitFor(1_000)
        screen.tap("有人关注了你")
        assertTrue(screen.shows("account-route-SERVER_CREATOR"))
        assertEquals(true, read(follow))
        screen.back()

        assertTrue(screen.shows("account-route-NOTIFICATIONS"))
        assertEquals(false, read(task))
        // The inbox reloads on return; a tap while it loads is ignored, as on a device.
        screen.waitFor(1_000)
        screen.tap("全部已读")
        assertTrue(screen.waitUntil { read(task) == true })
        assertTrue(screen.waitUntil { !screen.hasText("未读") })
    }

    @Test
    fun pushSwitchedOnInSettingsPostsDueNoticesAndTheirTapOpensTheInbox() {
        signIn()
        val launched = AppSession.launch()
        val screen = launched.screen
        screen.tap("main-tab-profile")
        screen.tap("设置")
        assertTrue(screen.shows("推送通知"))
        // Without the notification permission the switch is off and no poll is scheduled.
        assertEquals(0, DeviceSteps.runInboxJobs(screen))
        screen.tap("settings-push-switch")
        DeviceSteps.allowLastPermissionRequest(launched.activity)
        assertTrue(screen.waitUntil { InboxNotifications.isEnabled(AppSession.app) && InboxNotifications.canPost(AppSession.app) })

        notice("SYSTEM", "活动通知", "周末创作活动开始了")
        assertEquals(1, DeviceSteps.runInboxJobs(screen))
        // Every unread message is posted once: the welcome grant's credit notice and the new one.
        val posted = DeviceSteps.postedTitles()
        assertEquals(listOf("活动通知", "算力变动"), posted.sorted())

        // Switched off, the poll is no longer scheduled and a new notice is not posted.
        screen.tap("settings-push-switch")
        assertTrue(screen.waitUntil { !InboxNotifications.isEnabled(AppSession.app) })
        notice("SYSTEM", "第二条通知", "不应推送")
        assertEquals(0, DeviceSteps.runInboxJobs(screen))
        assertEquals(posted, DeviceSteps.postedTitles())

        DeviceSteps.tapNotification(launched.controller, "活动通知")
        assertTrue(screen.shows("消息中心"))
        assertTrue(screen.shows("系统通知未读"))
    }
}
