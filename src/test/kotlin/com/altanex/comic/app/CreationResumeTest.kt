package com.altanex.comic.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.altanex.backend.BackendStandIn
import com.altanex.comic.data.PendingSubmissionStore
import com.altanex.comic.data.ServerSession
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.ScreenDriver
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 5.4 (resume after restart) through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreationResumeTest {
    private lateinit var backend: BackendStandIn
    private lateinit var profileId: String

    @After
    fun stop() = backend.stop()

    private fun myTasks() = synchronized(backend.store) { backend.store.tasks.values.filter { it.accountId == profileId } }

    /** Submits a text-to-image request from the create screen and waits for its progress page. */
    private fun ScreenDriver.submit(prompt: String) {
        openCreationModeSheet()
        tap("creation-entry-TEXT_IMAGE")
        assertTrue(waitUntil { hasTag("creation-prompt") })
        submitGeneration(prompt)
    }

    @Test
    fun pendingSubmissionFromAnEarlierRunIsOfferedInHistoryAndResumed() {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        profileId = AppSession.signIn(backend).getString("id")
        val screen = AppSession.launch().screen
        screen.submit("雨夜的霓虹街道")
        // An earlier run journaled this request for the signed-in account but never saw its receipt.
        val origin = ServerSession.get(AppSession.app).baseUrl
        val journal = PendingSubmissionStore(AppSession.app)
        val payload = JSONObject(myTasks().single().request.toString())
            .put("prompt", "上次未确认的请求").put("requestKey", "resume-key-1").toString()
        journal.retain("generation", origin, profileId, payload)

        // The bottom tiles come with the result list; scroll it to its end to reach them.
        screen.waitUntil { screen.hasTag("cloud-result-list") }
        val list = screen.nodes().last { it.config.getOrNull(SemanticsProperties.TestTag) == "cloud-result-list" }
        list.config[SemanticsActions.ScrollBy].action?.invoke(0f, 5_000f)
        screen.waitFor(500)
        screen.tap("我的资产")
        assertTrue(screen.shows("处理待同步生成请求"))
        screen.tap("处理待同步生成请求")
        assertTrue(screen.shows("原描述：上次未确认的请求"))
        screen.tap("核对 / 重试原请求")
        // The stored request is sent as it was, the journal entry closes and its task's page opens.
        assertTrue(screen.waitUntil { myTasks().size == 2 })
        val resumed = myTasks().single { it.request["requestKey"].toString().trim('"') == "resume-key-1" }
        assertEquals("上次未确认的请求", resumed.request["prompt"].toString().trim('"'))
        assertTrue(screen.shows("生成结果"))
        assertTrue(screen.waitUntil { journal.load("generation", origin, profileId) == null })
        assertNull(journal.load("generation", origin, profileId))
    }
}
