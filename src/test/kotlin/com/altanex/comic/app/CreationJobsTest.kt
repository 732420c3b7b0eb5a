package com.altanex.comic.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.altanex.backend.BackendStandIn
import com.altanex.backend.Template
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.ScreenDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/** Jobs 5.1 to 5.8: creation, cloud submission, progress, history and templates through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreationJobsTest {
    private lateinit var backend: BackendStandIn
    private lateinit var profileId: String

    @After
    fun stop() = backend.stop()

    private fun signedIn(): ScreenDriver {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        profileId = AppSession.signIn(backend).getString("id")
        return AppSession.launch().screen
    }

    private fun ScreenDriver.seesTag(tag: String): Boolean =
        waitUntil { hasTag(tag) }.also { found -> if (!found) println("Screen texts: ${texts()}") }

    /** Scrolls the list tagged [tag] to its end through its semantics scroll action. */
    private fun ScreenDriver.scrollDown(tag: String) {
        val list = nodes().last { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        list.config[SemanticsActions.ScrollBy].action?.invoke(0f, 5_000f)
        waitFor(100)
    }

    /** Moves the main Looper clock past the progress screen's 15 s polling delay. */
    private fun skipPollInterval() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
    }

    /** Lets poll intervals pass until the stand-in, which moves a task one step per poll, has finished it. */
    private fun ScreenDriver.pollsUntilDone(): Boolean = waitUntil(20_000) {
        skipPollInterval()
        hasText("已完成")
    }

    private fun savedTemplates() = synchronized(backend.store) { backend.store.templates.values.filter { it.accountId == profileId } }

    private fun seedTemplate(title: String, prompt: String) = synchronized(backend.store) {
        val body = Json.parseToJsonElement("""{"mode":"TEXT_IMAGE","prompt":"$prompt","provider":"SEEDREAM","ratio":"1:1"}""").jsonObject
        val template = Template(backend.store.id(), profileId, title, body, backend.store.now())
        backend.store.templates[template.id] = template
        Thread.sleep(2)
    }

    private fun myTasks() = synchronized(backend.store) { backend.store.tasks.values.filter { it.accountId == profileId } }

    /** Opens [mode] creation, types [prompt], submits, authorises images and confirms the quote. */
    private fun ScreenDriver.submit(prompt: String, mode: String = "TEXT_IMAGE") {
        openCreationModeSheet()
        tap("creation-entry-$mode")
        assertTrue(seesTag("creation-prompt"))
        submitGeneration(prompt, authoriseImages = mode == "TEXT_IMAGE")
    }

    @Test
    fun modeSheetOffersOnlyModesTheServerCanGenerate() {
        backend = AppSession.startBackend()
        synchronized(backend.store) { backend.store.videoModelsOffered = false }
        AppSession.acceptConsent()
        profileId = AppSession.signIn(backend).getString("id")
        val screen = AppSession.launch().screen
        screen.openCreationModeSheet()
        // The video family is known but has no model: its rows say so and stay shut.
        assertTrue(screen.shows("暂未开放"))
        screen.tap("creation-entry-TEXT_VIDEO")
        assertTrue(screen.hasTag("creation-entry-sheet"))
        screen.tap("creation-entry-TEXT_IMAGE")
        assertTrue(screen.seesTag("creation-prompt"))
        assertTrue(screen.shows("文生图片"))
    }

    @Test
    fun submitFromCreateScreenAndTrackUntilDone() {
        val screen = signedIn()
        screen.submit("雨夜的霓虹街道")
        // The progress screen polls every 15 s until the stand-in finishes the task.
        assertTrue(screen.shows("生成 / 核对 / 转存中"))
        assertTrue(screen.pollsUntilDone())
        val task = myTasks().single()
        assertEquals("SUCCEEDED", task.state)
        assertEquals("雨夜的霓虹街道", task.request["prompt"].toString().trim('"'))
    }

    @Test
    fun runningTaskIsLeftThroughItsNoticeAndASecondSubmissionIsANewTask() {
        val screen = signedIn()
        screen.submit("山谷里奔跑的白色小狐狸", mode = "TEXT_VIDEO")
        // Leaves the running task's page through its notice, then the create page. A tap on the
        // card's text is no tap outside it: the notice stays; its button leaves the page.
        screen.waitFor(1000)
        screen.tap("返回")
        assertTrue(screen.shows("仍在继续生成"))
        screen.tap("仍在继续生成")
        assertTrue(screen.hasText("好的，我已知晓"))
        screen.tap("好的，我已知晓")
        assertTrue(screen.until { !screen.hasText("生成结果") && !screen.hasText("好的，我已知晓") })
        assertTrue(screen.shows("creation-prompt"))
        screen.waitFor(1000)
        screen.tap("返回")
        screen.submit("雪夜里的红色邮筒")
        assertTrue(screen.waitUntil { myTasks().size == 2 })
        assertEquals(setOf("山谷里奔跑的白色小狐狸", "雪夜里的红色邮筒"), myTasks().map { it.request["prompt"].toString().trim('"') }.toSet())
        // Each submission carries a request key of its own.
        assertEquals(2, myTasks().map { it.request["requestKey"].toString().trim('"') }.filter { it.isNotBlank() }.toSet().size)
    }

    @Test
    fun resultIsSavedToLibraryAsFavorite() {
        val screen = signedIn()
        screen.submit("海边的灯塔")
        assertTrue(screen.shows("生成 / 核对 / 转存中"))
        assertTrue(screen.pollsUntilDone())
        // Favouriting the shown output downloads it into the library first.
        assertTrue(screen.shows("收藏"))
        screen.tap("收藏")
        screen.waitFor(2000)
        val workspace = LocalWorkspace.get(AppSession.app)
        assertTrue(screen.waitUntil { workspace.assets.any { it.favorite && it.needsReview && it.prompt == "海边的灯塔" } })

        // Saving as a template keeps the task's parameters on the server.
        screen.scrollDown("cloud-result-list")
        screen.tap("任务详情")
        assertTrue(screen.shows("存为模板"))
        screen.tap("存为模板")
        assertTrue(screen.waitUntil { savedTemplates().any { it.title == "海边的灯塔" && it.body["prompt"].toString() == "\"海边的灯塔\"" } })
    }

    @Test
    fun savedTemplatesRenameDeleteAndUse() {
        val screen = signedIn()
        seedTemplate("旧模板", "不再需要")
        seedTemplate("夜航模板", "夜航的纸飞机")
        assertTrue(screen.seesTag("home-templates"))
        screen.tap("home-templates")
        assertTrue(screen.shows("夜航模板"))
        assertTrue(screen.shows("旧模板"))

        // Rows are newest first, so the older template's delete button is the last one.
        screen.tap("删除")
        assertTrue(screen.shows("删除模板？"))
        screen.tap("删除")
        assertTrue(screen.waitUntil { savedTemplates().none { it.title == "旧模板" } })
        assertTrue(screen.waitUntil { !screen.hasText("旧模板") })

        // Each dialog finishes closing before the list takes taps again.
        screen.waitFor(500)
        screen.tap("编辑")
        assertTrue(screen.shows("编辑模板"))
        screen.type("夜航模板", "纸飞机模板")
        screen.tap("保存")
        assertTrue(screen.waitUntil { savedTemplates().single().title == "纸飞机模板" })
        assertTrue(screen.shows("纸飞机模板"))

        screen.waitFor(500)
        screen.tap("使用")
        assertTrue(screen.seesTag("creation-prompt"))
        assertTrue(screen.shows("夜航的纸飞机"))
    }

    @Test
    fun cancelRunningVideoThenReopenFromHistoryAndRecreate() {
        val screen = signedIn()
        screen.submit("追逐落日的列车", mode = "TEXT_VIDEO")
        assertTrue(screen.shows("生成 / 核对 / 转存中"))
        // The tall placeholder pushes the details button below the bottom tiles: scroll it up first.
        screen.scrollDown("cloud-result-list")
        screen.tap("任务详情")
        assertTrue(screen.shows("取消生成"))
        screen.tap("取消生成")
        assertTrue(screen.shows("已取消"))
        assertEquals("CANCELLED", myTasks().single().state)

        // History lists the task; opening it shows its progress page, and re-editing refills creation.
        // Let the details dialog finish closing before tapping under it.
        screen.waitFor(500)
        screen.tap("我的资产")
        assertTrue(screen.shows("云端生成记录"))
        assertTrue(screen.shows("追逐落日的列车"))
        screen.tap("追逐落日的列车")
        assertTrue(screen.shows("已取消"))
        screen.tap("重新编辑")
        assertTrue(screen.seesTag("creation-prompt"))
        assertTrue(screen.shows("追逐落日的列车"))
    }
}
