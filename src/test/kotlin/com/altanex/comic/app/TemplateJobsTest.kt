/*
 * Drives MainActivity under Robolectric against a backend from AppSession.startBackend, and judges
 * results by that backend's store and request log. The first test opens a server catalog template,
 * attaches a gallery picture as its reference and submits. It expects one IMAGE_VIDEO task for the
 * signed-in profile, then opens a second template and expects a fresh quote request. The second
 * test calls the template helpers directly, with no screen or backend.
 */
package com.altanex.comic.app

import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.altanex.backend.BackendStandIn
import com.altanex.backend.Placeholder
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.DeviceMediaStore
import com.altanex.comic.model.VideoModelCapability
import com.altanex.comic.ui.screens.catalogSpec
import com.altanex.comic.ui.screens.templateVideoQualities
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 5.7: use a server catalog template through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TemplateJobsTest {
    private lateinit var backend: BackendStandIn
    private lateinit var profileId: String

    /**
     * Only the UI test assigns backend, so the isInitialized check lets the rules test end without
     * one.
     */
    @After
    fun stop() {
        if (::backend.isInitialized) backend.stop()
    }

    /**
     * Copies this profile's tasks while holding the store's monitor, so the filter does not walk
     * the map while code synchronised on it changes it. Each call reads afresh, so it works as a
     * polling condition.
     */
    private fun myTasks() = synchronized(backend.store) { backend.store.tasks.values.filter { it.accountId == profileId } }

    @Test
    fun catalogTemplateTakesAReferenceAndGenerates() {
        val store = DeviceMediaStore.install()
        val picture = store.addImage("face.png", Placeholder.png(640, 800, 0xCC8844))
        shadowOf(AppSession.app).grantPermissions(
            android.Manifest.permission.READ_MEDIA_IMAGES,
            android.Manifest.permission.READ_MEDIA_VIDEO,
            android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
        )
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        profileId = AppSession.signIn(backend).getString("id")
        val screen = AppSession.launch().screen

        assertTrue(screen.until { screen.hasTag("home-catalog") })
        screen.tap("home-catalog")
        assertTrue(screen.until { screen.hasText("回眸一笑") })
        screen.tap("回眸一笑")
        // The check also requires 正在确认生成能力 to be gone before generate is tapped; the button being
        // present is not enough.
        assertTrue(screen.until { screen.hasTag("template-generate") && !screen.hasText("正在确认生成能力") })

        // The template needs a reference: generate opens the upload guide, then the gallery.
        screen.tap("template-generate")
        assertTrue(screen.until { screen.hasTag("template-upload-import") })
        screen.tap("template-upload-import")
        assertTrue(screen.until { screen.hasTag("gallery-media-$picture") })
        screen.tap("gallery-media-$picture")
        screen.tap("gallery-confirm")
        assertTrue(screen.until { screen.hasTag("template-reference-preview") && screen.hasTag("template-use") })

        screen.tap("template-use")
        assertTrue(screen.until { screen.hasText("提交生成") })
        screen.tap("提交生成")
        // Submitting either shows a quote notice with an unticked agreement box or creates a task
        // at once. waitUntil stops on whichever comes first, and only the first case is handled
        // below.
        screen.waitUntil { screen.hasText("本次所需算力已与结算报价一致") || myTasks().isNotEmpty() }
        if (myTasks().isEmpty() && screen.hasText("本次所需算力已与结算报价一致")) {
            // With no tag to tap, the last toggleable node in state Off is pressed and released at
            // its centre by raw pointer events, a frame apart, before submitting again.
            val box = screen.nodes().last {
                it.config.getOrNull(SemanticsProperties.ToggleableState) ==
                    ToggleableState.Off
            }
            screen.scene.sendPointerEvent(PointerEventType.Press, box.boundsInWindow.center)
            screen.frame()
            screen.scene.sendPointerEvent(PointerEventType.Release, box.boundsInWindow.center)
            screen.waitFor(100)
            screen.tap("提交生成")
        }
        assertTrue(screen.until { myTasks().isNotEmpty() })
        // single() also fails if submitting produced more than one task. The mode's string form
        // may carry double quotes, which are trimmed before comparing.
        val task = myTasks().single()
        assertEquals("IMAGE_VIDEO", task.request["mode"]?.toString()?.trim('"'))

        // A second template on the same account is quoted afresh, from a new submit dialog. The
        // running task's page is left through its notice.
        screen.waitFor(1000)
        screen.tap("返回")
        screen.tap("好的，我已知晓")
        assertTrue(screen.until { screen.hasTag("server-template-detail") })
        screen.back()
        assertTrue(screen.shows("模板广场"))
        screen.tap("赛博城市")
        assertTrue(screen.until { screen.hasTag("template-generate") && !screen.hasText("正在确认生成能力") })
        screen.tap("template-generate")
        assertTrue(screen.shows("提交生成"))
        // Here the box is ticked through tickCheckbox, and success is a POST to the image quote
        // endpoint in the backend log rather than a new task.
        screen.tickCheckbox()
        screen.tap("提交生成")
        assertTrue(screen.until { backend.log.any { it.startsWith("POST /api/client/images/quote") } })
    }

    @Test
    fun templateRules() {
        // A catalog row without a spec, or with malformed config, has no spec.
        assertEquals(null, catalogSpec(JSONObject().put("config_json", "{oops")))
        val spec = JSONObject().put("mode", "TEXT_VIDEO")
        // config_json holds JSON as a string; catalogSpec parses it and returns its spec.
        assertEquals("TEXT_VIDEO", catalogSpec(JSONObject().put("config_json", JSONObject().put("spec", spec).toString()))?.optString("mode"))

        // Premium video qualities need a video membership; no model offers nothing.
        val model = JSONObject().put("provider", "SEEDANCE").put("id", "m").put("qualities", JSONArray(listOf("480P", "720P")))
            .put("textVideoQualities", JSONArray(listOf("720P", "1080P"))).put("modes", JSONArray(listOf("TEXT_VIDEO")))
            .put("ratios", JSONArray(listOf("9:16"))).put("minDuration", 5).put("maxDuration", 10)
        val capability = VideoModelCapability.read(JSONObject().put("seedance", true).put("generation", JSONObject().put("videoModels", JSONArray().put(model)))).single()
        // With mode TEXT_VIDEO the offer follows textVideoQualities (720P, 1080P), not qualities.
        // A member gets both, while without a membership 1080P is dropped and only 720P remains.
        assertEquals(listOf("720P"), templateVideoQualities(spec, capability, false))
        assertEquals(listOf("720P", "1080P"), templateVideoQualities(spec, capability, true))
        // With no capability the list is empty, even for a member.
        assertEquals(emptyList<String>(), templateVideoQualities(spec, null, true))
    }
}
