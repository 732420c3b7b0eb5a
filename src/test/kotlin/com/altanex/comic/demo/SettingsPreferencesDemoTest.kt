/*
 * Job 10.8 in the offline demo, through MainActivity launched with the developer opt-in and no
 * backend: from the settings hub, the quality page stores the picked quality and the Wi-Fi-only
 * switch, and the language page stores the picked language when 完成 is pressed.
 */
package com.altanex.comic.demo

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.altanex.comic.DeveloperAccess
import com.altanex.comic.MainActivity
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class SettingsPreferencesDemoTest {
    private val virtual get() = VirtualSession.get(AppSession.app)

    /** A fresh offline demo, signed in through the virtual session's own calls. */
    @Before
    fun signedInDemo() {
        TestBackend.newProcess()
        AppSession.signOutLocally()
        VirtualSession::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AppSession.acceptConsent()
        DeveloperAccess.configureLaunch(true)
        assertEquals(null, virtual.sendCode("13912345691"))
        assertEquals(null, virtual.login("13912345691", "123456", agreed = true))
    }

    @After
    fun optOut() = DeveloperAccess.configureLaunch(false)

    @Test
    fun qualityWifiOnlyAndLanguageAreStored() {
        val screen = AppSession.launch(
            Intent(AppSession.app, MainActivity::class.java).setAction(Intent.ACTION_MAIN).putExtra(DeveloperAccess.INTENT_EXTRA, true),
        ).screen
        screen.tap("main-tab-profile")
        assertTrue(screen.shows("profile-settings"))
        screen.tap("profile-settings")
        assertTrue(screen.shows("settings-list"))
        screen.tap("画质设置")
        assertTrue(screen.shows("quality-settings"))
        // Opening the page stores nothing; a pick is stored at once.
        assertNull(virtual.settings["quality"])
        screen.tap("720P")
        assertTrue(screen.waitUntil { virtual.settings["quality"] == "720P" })
        screen.nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action?.invoke()
        assertTrue(screen.waitUntil { virtual.settings["wifiOnly"] == "true" })
        screen.back()
        assertTrue(screen.shows("settings-list"))
        screen.tap("语言")
        assertTrue(screen.shows("language-settings"))
        screen.tap("简体中文  zh-CN")
        assertNull(virtual.settings["language"])
        screen.tap("完成")
        assertTrue(screen.waitUntil { virtual.settings["language"] == "简体中文" })
        assertTrue(screen.shows("settings-list"))
    }
}
