/*
 * Jobs 12.1 and 12.2 through MainActivity launched with the developer opt-in: with no backend
 * address the app runs the offline demo on VirtualSession (virtual login with its code after the
 * offline puzzle, credits, a simulated generation that settles into results, its ledger entry and
 * notice); and the "后台连接" dialog refuses an address the policy refuses, saying why, sets the
 * backend address, which is saved, and clears it again.
 * Also job 5.7's offline variant: the built-in template gallery takes a reference and opens creation.
 */
package com.altanex.comic.demo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.altanex.backend.BackendStandIn
import com.altanex.backend.Placeholder
import com.altanex.comic.DeveloperAccess
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.DeviceMediaStore
import com.altanex.comic.testing.ScreenDriver
import com.altanex.comic.testing.TestBackend
import com.altanex.comic.testing.settle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class OfflineDemoTest {
    private lateinit var screen: ScreenDriver
    private val server get() = ServerSession.get(AppSession.app)
    private val virtual get() = VirtualSession.get(AppSession.app)

    @Before
    fun offline() {
        AppSession.resetDemo()
    }

    @After
    fun optOut() = DeveloperAccess.configureLaunch(false)

    private fun launchAsDeveloper() {
        screen = AppSession.launchAsDeveloper().screen
    }

    private fun shows(text: String) = screen.settle { screen.hasText(text) }.also { if (!it) println("Screen texts: ${screen.texts()}") }

    /** Drags the offline puzzle's slider to [fraction] and lets go, through its accessibility actions. */
    private fun slidePuzzle(fraction: Float) {
        val slider = screen.nodes().lastOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == "login-puzzle-slider" } ?: return
        slider.config[SemanticsActions.SetProgress].action?.invoke(fraction)
        screen.frame()
        slider.config[SemanticsActions.CustomActions].first { it.label == "确认拼图位置" }.action()
        screen.frame()
    }

    private fun click(target: String) = screen.accessibilityClick(target)

    @Test
    fun offlineDemoSignsInGeneratesAndPostsTheNotice() {
        launchAsDeveloper()
        screen.tap("login-sms-entry")
        assertTrue(screen.settle { screen.hasTag("virtual-login") })
        screen.type("virtual-login-phone", "13912345690")
        screen.tap("virtual-login-send")
        assertTrue(screen.settle { screen.hasTag("login-puzzle-slider") })
        // The piece's place is hidden; like a user, slide a little further each try until it fits.
        var position = 0.40f
        while (screen.hasTag("login-puzzle-slider") && position < 0.83f) {
            slidePuzzle(position)
            position += 0.06f
        }
        assertTrue(shows("验证码已发送"))
        screen.type("virtual-login-code", "123456")
        // After the offline puzzle dialog the scene no longer delivers pointer taps, so the rest
        // is clicked through the accessibility actions.
        click("virtual-login-agree")
        click("virtual-login-submit")
        assertTrue("not signed in: ${screen.texts()}", screen.settle { screen.hasTag("account-route-MAIN") })
        assertFalse(server.enabled)
        assertTrue(shows("积分 88"))

        click("main-tab-create")
        assertTrue(shows("创作生成"))
        click("文生图")
        assertTrue("no create tab: ${screen.texts()}", screen.settle { screen.hasTag("creation-prompt") })
        screen.type("creation-prompt", "雨夜中的机械少女")
        click("creation-generate")
        assertTrue(shows("生成结果"))
        // The simulated task settles after four seconds into sample results.
        assertTrue(screen.settle(20_000) { virtual.tasks.singleOrNull()?.state == "已完成" })
        assertTrue(virtual.tasks.single().outputs.isNotEmpty())
        assertTrue(shows("查看作品"))

        // Back from the result page to the create page, which shows the charged balance.
        click("返回")
        assertTrue(shows("剩余算力 82"))
        click("creation-leave")
        assertTrue(shows("积分 82"))
        click("home-credits")
        assertTrue(shows("虚拟生成"))
        assertTrue(shows("-6"))
        screen.back()
        click("home-notifications")
        assertTrue(shows("消息中心"))
        click("创作结果通知")
        assertTrue(shows("虚拟生成完成"))
    }

    @Test
    fun developerSetsTheBackendAddressAndClearsItAgain() {
        val backend = BackendStandIn().start()
        try {
            launchAsDeveloper()
            screen.tap("连接后台，使用真实登录和支付")
            assertTrue(shows("留空恢复离线演示"))
            // A refused address keeps the dialog open with the policy's word.
            screen.type("服务地址", "ftp://files.example.org")
            screen.tap("保存")
            assertTrue(shows("正式服务必须使用 HTTPS"))
            assertFalse(server.enabled)
            screen.type("服务地址", backend.url)
            screen.tap("保存")
            assertTrue(screen.settle { server.enabled && server.capabilities.has("sms") })
            assertEquals(backend.url, server.baseUrl.trimEnd('/'))
            assertTrue(shows("后台连接设置"))

            screen.waitFor(300)
            screen.tap("后台连接设置")
            assertTrue(shows("留空恢复离线演示"))
            screen.type("服务地址", "")
            screen.tap("保存")
            assertTrue(screen.settle { !server.enabled && screen.hasText("连接后台，使用真实登录和支付") })
            // The cleared address is saved: a new process starts offline too.
            TestBackend.newProcess()
            assertFalse(server.enabled)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun localTemplateTakesAReferenceAndOpensCreationWithItsSpec() {
        val picture = DeviceMediaStore.install().addImage("face.png", Placeholder.png(640, 800, 0xCC8844))
        shadowOf(AppSession.app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO)
        // Signed into the demo through the session's own code login, without the puzzle.
        AppSession.signInDemo()
        launchAsDeveloper()
        assertTrue(screen.settle { screen.hasTag("home-templates") })
        screen.tap("home-templates")
        assertTrue(shows("日系剧场版"))
        // A category keeps only its templates.
        screen.tap("template-category-萌宠")
        assertTrue(screen.settle { !screen.hasText("日系剧场版") && screen.hasText("萌宠变身") })
        // "做同款" asks for a reference through the guide and the gallery, then opens the detail.
        screen.tap("template-use-萌宠变身")
        assertTrue(screen.settle { screen.hasTag("template-upload-import") })
        screen.tap("template-upload-import")
        assertTrue(screen.settle { screen.hasTag("gallery-media-$picture") })
        screen.tap("gallery-media-$picture")
        screen.tap("gallery-confirm")
        assertTrue(screen.settle { screen.hasTag("template-reference-preview") && screen.hasTag("template-use") })
        screen.tap("template-use")
        // Creation opens with the template's image-to-video spec; generating submits it to the demo.
        assertTrue(shows("一只橘猫跃起后变身为披风英雄"))
        screen.tap("creation-generate")
        assertTrue(screen.settle { virtual.tasks.isNotEmpty() })
        val spec = virtual.tasks.single().spec
        assertEquals(listOf("IMAGE_VIDEO", "萌宠变身", "9:16", "12"), listOf(spec.mode.name, spec.templateTitle, spec.ratio, "${spec.duration}"))
        // The reference is the picker's imported copy of the chosen picture.
        assertTrue(spec.references.single().contains("gallery-imports"))
    }
}
