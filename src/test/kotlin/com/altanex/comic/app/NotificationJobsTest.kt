package com.altanex.comic.app

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.altanex.backend.BackendStandIn
import com.altanex.comic.notifications.InboxNotificationJobService
import com.altanex.comic.notifications.InboxNotifications
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.ScreenDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService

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

    private fun ScreenDriver.shows(target: String): Boolean = waitUntil { hasText(target) || hasTag(target) }.also { found ->
        if (!found) println("Waiting for '$target'; screen texts: ${texts()}")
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

        screen.tap("返回")
        assertEquals(false, read(task))
        screen.tap("全部已读")
        assertTrue(screen.waitUntil { read(task) == true })
        assertTrue(screen.waitUntil { !screen.hasText("未读") })
    }

    @Test
    fun dueJobPostsNewNoticesUntilPushIsSwitchedOffInSettings() {
        val app = AppSession.app
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancelAll()
        val launched = AppSession.launch()
        assertTrue(InboxNotifications.isEnabled(app))

        notice("SYSTEM", "活动通知", "周末创作活动开始了")
        assertTrue(runDueJob(launched.screen))
        assertTrue(launched.screen.waitUntil { posted(manager).contains("活动通知") })

        val screen = launched.screen
        screen.tap("main-tab-profile")
        screen.tap("设置")
        assertTrue(screen.shows("推送通知"))
        screen.toggleSwitch()
        assertTrue(screen.waitUntil { !InboxNotifications.isEnabled(app) })

        notice("SYSTEM", "第二条通知", "不应推送")
        assertFalse(runDueJob(screen))
        screen.waitFor(500)
        assertFalse(posted(manager).contains("第二条通知"))
    }

    private fun posted(manager: NotificationManager): List<String> =
        shadowOf(manager).allNotifications.map { shadowOf(it).contentTitle.toString() }

    /** Starts the job service as JobScheduler would when the periodic job is due. */
    private fun runDueJob(screen: ScreenDriver): Boolean {
        val service = Robolectric.buildService(InboxNotificationJobService::class.java).create().get()
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        val args: List<Any?> = constructor.parameterTypes.map { type ->
            when (type) {
                Int::class.javaPrimitiveType -> 41_001
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }
        val params = constructor.apply { isAccessible = true }.newInstance(*args.toTypedArray<Any?>()) as JobParameters
        val started = service.onStartJob(params)
        screen.waitUntil(5_000) { !started || Shadow.extract<ShadowJobService>(service).isJobFinished }
        return started
    }

    private fun ScreenDriver.toggleSwitch() {
        val switch = nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        switch.config[SemanticsActions.OnClick].action?.invoke()
        waitFor(200)
    }
}
