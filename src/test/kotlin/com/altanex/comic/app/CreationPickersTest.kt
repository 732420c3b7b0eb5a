package com.altanex.comic.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.altanex.backend.BackendStandIn
import com.altanex.backend.Placeholder
import com.altanex.backend.Template
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.DeviceMediaStore
import com.altanex.comic.testing.ScreenDriver
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 5.2 (model, style and reference pickers) through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreationPickersTest {
    private lateinit var backend: BackendStandIn

    @After
    fun stop() = backend.stop()

    private lateinit var profileId: String
    private lateinit var launched: AppSession.Launched

    /** Signs in, launches and opens [mode] (text-to-image by default) creation from the tab bar's mode sheet. */
    private fun openCreation(mode: String = "TEXT_IMAGE"): ScreenDriver {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        profileId = AppSession.signIn(backend).getString("id")
        launched = AppSession.launch()
        val screen = launched.screen
        screen.openCreationModeSheet()
        screen.tap("creation-entry-$mode")
        assertTrue(screen.waitUntil { screen.hasTag("creation-prompt") })
        return screen
    }

    /** Types [prompt], submits through the cost dialog and returns the request the backend task received. */
    private fun ScreenDriver.submitAndGetRequest(prompt: String): Map<String, Any?> {
        submitGeneration(prompt)
        return synchronized(backend.store) { backend.store.tasks.values.single { it.accountId == profileId }.request }
    }

    /** Taps the reference row's 添加图片 and answers the system picker with [picture]. */
    private fun ScreenDriver.pick(picture: Uri) {
        tap("添加图片")
        // The system picker answers the launcher that asked, though the screen recomposed meanwhile.
        val request = shadowOf(launched.activity).nextStartedActivityForResult
        shadowOf(launched.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picture))
    }

    @Test
    fun modelChosenInThePickerIsTheOneSubmitted() {
        val screen = openCreation()
        // The default model is preselected; the picker offers the other one and marks the choice.
        screen.tap("creation-model")
        assertTrue(screen.waitUntil { screen.hasTag("creation-model-SEEDREAM-seedream-3-0") })
        screen.tap("creation-model-SEEDREAM-seedream-3-0")
        assertTrue(screen.waitUntil { !screen.hasTag("creation-model-SEEDREAM-seedream-3-0") })
        assertTrue(screen.shows("图片3.0"))
        screen.waitFor(800)
        assertEquals("seedream-3-0", screen.submitAndGetRequest("海边的灯塔")["model"].toString().trim('"'))
    }

    @Test
    fun styleChosenInThePickerIsTheOneSubmitted() {
        val screen = openCreation()
        // The picker loads the server's style catalog; a card selects, the confirm button applies.
        screen.tap("creation-style")
        assertTrue(screen.shows("水彩"))
        // Let the sheet finish sliding in before tapping a card.
        screen.waitFor(800)
        screen.tap("水彩")
        screen.tap("confirm-server-style")
        assertTrue(screen.waitUntil { !screen.hasText("风格选择") })
        assertTrue(screen.shows("soft watercolor, paper texture"))
        screen.waitFor(800)
        assertEquals("soft watercolor, paper texture", screen.submitAndGetRequest("海边的灯塔")["style"].toString().trim('"'))
    }

    @Test
    fun referencePickedInTheSystemPickerIsOnTheRequest() {
        val picture = DeviceMediaStore.install().addImage("ref.png", Placeholder.png(64, 64, 0x3366CC))
        val screen = openCreation("IMAGE_IMAGE")
        screen.pick(picture)
        assertTrue(screen.shows("已选 1 张"))
        assertEquals(1, (screen.submitAndGetRequest("换成水彩画风")["references"] as JsonArray).size)
    }

    @Test
    fun referenceDroppedByTheTemplateResetStaysGoneAfterTheNextPick() {
        val media = DeviceMediaStore.install()
        val (first, second) = listOf("a.png", "b.png").map { media.addImage(it, Placeholder.png(64, 64, 0x3366CC)) }
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        profileId = AppSession.signIn(backend).getString("id")
        synchronized(backend.store) {
            val body = Json.parseToJsonElement("""{"mode":"IMAGE_IMAGE","prompt":"换成水彩画风","provider":"SEEDREAM"}""").jsonObject
            backend.store.templates["t1"] = Template("t1", profileId, "水彩模板", body, backend.store.now())
        }
        launched = AppSession.launch()
        val screen = launched.screen
        assertTrue(screen.shows("home-templates"))
        screen.tap("home-templates")
        assertTrue(screen.shows("水彩模板"))
        screen.tap("使用")
        assertTrue(screen.waitUntil { screen.hasTag("creation-prompt") })
        screen.pick(first)
        assertTrue(screen.shows("已选 1 张"))
        // The panel's reset puts the template's (empty) references back; the next pick adds to that.
        screen.tap("重置")
        screen.pick(second)
        assertTrue(screen.shows("已选 1 张"))
        assertEquals(1, (screen.submitAndGetRequest("换成水彩画风")["references"] as JsonArray).size)
    }
}
