/*
 * The pages a local work's detail opens in the offline demo (jobs 4.4, 4.6 and 11.1 on
 * LocalWorkspace), through MainActivity launched with the developer opt-in and no backend address,
 * signed in through VirtualSession's own code login: the comment thread (write a comment, reply to
 * a reply), the creator page of the work's author (follow, the author's works), and the share
 * sheet, whose copy entry tells that a local work has no public link.
 */
package com.altanex.comic.demo

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.altanex.comic.DeveloperAccess
import com.altanex.comic.MainActivity
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.testing.AppSession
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class LocalWorkPagesTest {
    private lateinit var screen: ScreenDriver
    private val workspace get() = LocalWorkspace.get(AppSession.app)

    @Before
    fun signedIntoTheDemo() {
        TestBackend.newProcess()
        AppSession.signOutLocally()
        // The demo's sessions are process singletons: drop them so each test reads fresh preferences.
        listOf(VirtualSession::class.java, LocalWorkspace::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        AppSession.acceptConsent()
        DeveloperAccess.configureLaunch(true)
        val virtual = VirtualSession.get(AppSession.app)
        assertEquals(null, virtual.sendCode("13912345690"))
        assertEquals(null, virtual.login("13912345690", "123456", agreed = true))
    }

    @After
    fun optOut() = DeveloperAccess.configureLaunch(false)

    /** Launches the demo and opens demo work 3 (初恋这件事 by 我爱动漫) from the home page. */
    private fun openDemoWork() {
        val intent = Intent(AppSession.app, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
            .putExtra(DeveloperAccess.INTENT_EXTRA, true)
        screen = AppSession.launch(intent).screen
        assertTrue(screen.shows("home-screen"))
        click("初恋这件事")
        assertTrue(screen.shows("work-detail-3"))
    }

    /** Clicks the node showing [target] (or its nearest clickable parent) through its click action. */
    private fun click(target: String, long: Boolean = false) {
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        val node = screen.nodes().lastOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == target }
            ?: screen.nodes().lastOrNull { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == target } ||
                    target in node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            }
            ?: error("No '$target' on screen: ${screen.texts()}")
        generateSequence(node) { it.parent }.first { it.config.getOrNull(action) != null }
            .config[action].action?.invoke()
        screen.frame()
        screen.frame()
    }

    @Test
    fun commentOnALocalWorkShowsInItsThread() {
        openDemoWork()
        click("评论")
        assertTrue(screen.shows("comments-sheet"))
        assertTrue(screen.shows("视频可以用吗？有没有版权？很喜欢哦"))
        screen.type("comment-input", "雨夜的光影真好看")
        click("comment-send")
        assertTrue(screen.shows("雨夜的光影真好看"))
        assertTrue(workspace.comments.any { it.workId == 3 && it.text == "雨夜的光影真好看" && it.mine && it.parentId == null })

        // Replying to a reply files the answer under the thread's root, naming the replied author.
        click("我也想用")
        screen.type("comment-input", "一起用")
        click("comment-send")
        val root = workspace.comments.first { it.text == "视频可以用吗？有没有版权？很喜欢哦" }
        assertTrue(screen.settle { workspace.comments.any { it.text == "一起用" && it.parentId == root.id && it.replyTo == "林雨桐" } })

        // A long press on one's own comment offers its deletion.
        click("雨夜的光影真好看", long = true)
        click("删除自己的评论")
        assertTrue(screen.shows("评论已删除"))
        assertTrue(workspace.comments.none { it.text == "雨夜的光影真好看" })
    }

    @Test
    fun authorOfALocalWorkOpensTheCreatorPage() {
        openDemoWork()
        click("我爱动漫")
        assertTrue(screen.shows("creator-profile"))
        assertTrue(screen.shows("creator-work-3"))
        click("creator-follow")
        assertTrue(screen.settle { "我爱动漫" in workspace.followedAuthors })
        assertTrue(screen.shows("已关注"))
        click("creator-tab-喜欢")
        assertTrue(screen.shows("作者尚未公开喜欢列表"))
    }

    @Test
    fun shareSheetOfALocalWorkHasNoPublicLinkToCopy() {
        openDemoWork()
        click("分享")
        assertTrue(screen.shows("share-sheet"))
        click("复制链接")
        assertTrue(screen.shows("此素材尚无公开链接"))
        val clipboard = AppSession.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertFalse(clipboard.hasPrimaryClip())
    }
}
