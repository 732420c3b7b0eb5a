/*
 * Job 10.8 in the offline demo, through MainActivity launched with the developer opt-in and no
 * backend: from the settings hub, the quality page stores the picked quality and the Wi-Fi-only
 * switch, and the language page stores the picked language when 完成 is pressed. The Wi-Fi-only
 * switch then holds back saving cloud originals off Wi-Fi, and only those.
 */
package com.altanex.comic.demo

import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.altanex.comic.DeveloperAccess
import com.altanex.comic.data.DownloadPurpose
import com.altanex.comic.data.ServerSession
import com.altanex.comic.data.checkDownloadNetwork
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.testing.AppSession
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class SettingsPreferencesDemoTest {
    private val virtual get() = VirtualSession.get(AppSession.app)

    /** A fresh offline demo, signed in through the virtual session's own calls. */
    @Before
    fun signedInDemo() {
        AppSession.resetDemo()
        AppSession.signInDemo()
    }

    /** VirtualSession outlives the test: dropped, so no later test saves originals with Wi-Fi only on. */
    @After
    fun optOut() {
        DeveloperAccess.configureLaunch(false)
        AppSession.dropDemoSessions()
    }

    @Test
    fun qualityWifiOnlyAndLanguageAreStored() {
        val screen = AppSession.launchAsDeveloper().screen
        screen.openSettings()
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

    @Test
    fun wifiOnlyHoldsBackOriginalsOffWifiButNotPreviews() {
        val app = AppSession.app
        val server = ServerSession.get(app)
        // Stopped at the end: every stand-in listens on the build's one https port.
        val backend = AppSession.startBackend()
        AppSession.signIn(backend)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        fun network(type: Int) = connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED),
        )
        fun check(purpose: DownloadPurpose) = checkDownloadNetwork(purpose, app, server)
        network(ConnectivityManager.TYPE_MOBILE)
        check(DownloadPurpose.SAVE_ORIGINAL)
        virtual.setting("wifiOnly", "true")
        assertThrows(IOException::class.java) { check(DownloadPurpose.SAVE_ORIGINAL) }
        check(DownloadPurpose.PREVIEW)
        network(ConnectivityManager.TYPE_WIFI)
        check(DownloadPurpose.SAVE_ORIGINAL)
        backend.stop()
    }
}
