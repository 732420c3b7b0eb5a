/*
 * Jobs 10.4, 4.7 and 10.6 in the offline demo, through MainActivity launched with the developer
 * opt-in and no backend: feedback from settings and a report from a local work's detail page are
 * filed as virtual receipts; the help centre's search and category pick the FAQ entries, and its
 * button leads to the feedback form.
 */
package com.altanex.comic.demo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.altanex.comic.DeveloperAccess
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.ScreenDriver
import com.altanex.comic.ui.screens.helpCenterFaqs
import com.altanex.comic.ui.screens.helpCenterMatches
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class SupportDemoTest {
    private val virtual get() = VirtualSession.get(AppSession.app)

    /** A fresh offline demo, signed in through the virtual session's own calls. */
    @Before
    fun signedInDemo() {
        AppSession.resetDemo()
        AppSession.signInDemo()
    }

    @After
    fun optOut() = DeveloperAccess.configureLaunch(false)

    private fun settings(): ScreenDriver = AppSession.launchAsDeveloper().screen.apply { openSettings() }

    @Test
    fun feedbackIsFiledAsAVirtualReceipt() {
        val screen = settings()
        screen.tap("意见反馈")
        assertTrue(screen.shows("feedback-form"))
        screen.type("feedback-description", "保存到相册时一直转圈")
        // Submit waits for a problem type.
        screen.tap("feedback-submit")
        screen.waitFor(300)
        assertTrue(virtual.notices.none { it.title.startsWith("反馈") })
        screen.tap("功能建议")
        screen.type("feedback-contact", "demo@example.com")
        screen.tap("feedback-submit")
        assertTrue(screen.waitUntil { virtual.notices.any { it.title == "反馈 已模拟受理" } })
        val body = virtual.notices.first { it.title == "反馈 已模拟受理" }.body
        assertTrue(body, "对象：demo@example.com" in body && "功能建议：保存到相册时一直转圈" in body)
        assertTrue(screen.shows("settings-list"))
    }

    @Test
    fun workIsReportedFromItsDetailPage() {
        // The demo's second sample work, by another author, from the home page's popular shelf.
        val screen = AppSession.launchAsDeveloper().screen
        assertTrue(screen.shows("二次元的一天"))
        // The title shows twice (shelf and feed); the shelf's tile is opened through its click action.
        val title = screen.nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "二次元的一天" } }
        generateSequence(title) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action?.invoke()
        assertTrue(screen.shows("work-detail-2"))
        screen.tap("更多")
        assertTrue(screen.shows("举报该用户"))
        screen.tap("work-report-menu")
        assertTrue(screen.shows("图文不一致"))
        // The sheet slides in: it is let settle before its reasons are tapped.
        screen.waitFor(1_000)
        screen.tap("图文不一致")
        screen.waitFor(300)
        screen.tap("提交")
        assertTrue(screen.waitUntil { virtual.notices.any { it.title == "举报 已模拟受理" } })
        val body = virtual.notices.first { it.title == "举报 已模拟受理" }.body
        assertTrue(body, "对象：作品:2" in body && "图文不一致" in body)
        assertTrue(screen.shows("work-detail-2"))
    }

    @Test
    fun helpCentreSearchAndCategoryPickEntriesAndLeadToFeedback() {
        val screen = settings()
        screen.tap("帮助中心")
        assertTrue(screen.shows("help-center"))
        screen.type("搜索问题、反馈建议", "水印")
        assertTrue(screen.shows("保存的作品为什么带水印？"))
        assertFalse(screen.hasText("如何开通会员？"))
        // A category replaces the search.
        screen.tap("社区规范")
        assertTrue(screen.shows("如何举报作品或评论？"))
        assertFalse(screen.hasText("保存的作品为什么带水印？"))
        screen.tap("如何举报作品或评论？")
        assertTrue(screen.shows("选择原因并补充说明后提交"))
        screen.tap("仍未解决？提交意见反馈")
        assertTrue(screen.shows("feedback-form"))
    }

    @Test
    fun helpSearchMatchesQuestionOrAnswerWithinTheCategory() {
        fun questions(query: String, category: String) = helpCenterMatches(helpCenterFaqs, query, category).map { helpCenterFaqs[it].question }
        assertEquals(helpCenterFaqs.size, questions("", "").size)
        assertEquals(listOf("如何取消自动续费？"), questions(" 自动续费 ", ""))
        assertEquals(listOf("如何把作品发布到社区？"), questions("ai 生成", ""))
        assertTrue(questions("", "作品管理").isNotEmpty() && questions("", "作品管理").size < helpCenterFaqs.size)
        assertTrue(questions("会员", "社区规范").isEmpty())
    }
}
