/*
 * The pages a local work's detail opens in the offline demo (jobs 4.4, 4.6 and 11.1 on
 * LocalWorkspace), through MainActivity launched with the developer opt-in and no backend address,
 * signed in through VirtualSession's own code login: the comment thread (write a comment, reply to
 * a reply), the creator page of the work's author (follow, the author's works), and the share
 * sheet, whose copy entry tells that a local work has no public link; and the community tab of
 * the workspace's published works (job 4.1), whose following tab pages through followed authors' works.
 */
package com.altanex.comic.demo

import android.content.ClipboardManager
import android.content.Context
import com.altanex.comic.DeveloperAccess
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.ScreenDriver
import com.altanex.comic.testing.settle
import org.junit.After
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
        AppSession.resetDemo()
        AppSession.signInDemo()
    }

    @After
    fun optOut() = DeveloperAccess.configureLaunch(false)

    /** Launches the demo and opens demo work 3 (初恋这件事 by 我爱动漫) from the home page. */
    private fun openDemoWork() {
        screen = AppSession.launchAsDeveloper().screen
        assertTrue(screen.shows("home-screen"))
        screen.accessibilityClick("初恋这件事")
        assertTrue(screen.shows("work-detail-3"))
    }

    @Test
    fun commentOnALocalWorkShowsInItsThread() {
        openDemoWork()
        screen.accessibilityClick("评论")
        assertTrue(screen.shows("comments-sheet"))
        assertTrue(screen.shows("视频可以用吗？有没有版权？很喜欢哦"))
        screen.type("comment-input", "雨夜的光影真好看")
        screen.accessibilityClick("comment-send")
        assertTrue(screen.shows("雨夜的光影真好看"))
        assertTrue(workspace.comments.any { it.workId == 3 && it.text == "雨夜的光影真好看" && it.mine && it.parentId == null })

        // Replying to a reply files the answer under the thread's root, naming the replied author.
        screen.accessibilityClick("我也想用")
        screen.type("comment-input", "一起用")
        screen.accessibilityClick("comment-send")
        val root = workspace.comments.first { it.text == "视频可以用吗？有没有版权？很喜欢哦" }
        assertTrue(screen.settle { workspace.comments.any { it.text == "一起用" && it.parentId == root.id && it.replyTo == "林雨桐" } })

        // A long press on one's own comment offers its deletion.
        screen.accessibilityClick("雨夜的光影真好看", long = true)
        screen.accessibilityClick("删除自己的评论")
        assertTrue(screen.shows("评论已删除"))
        assertTrue(workspace.comments.none { it.text == "雨夜的光影真好看" })
    }

    @Test
    fun authorOfALocalWorkOpensTheCreatorPage() {
        openDemoWork()
        screen.accessibilityClick("我爱动漫")
        assertTrue(screen.shows("creator-profile"))
        assertTrue(screen.shows("creator-work-3"))
        screen.accessibilityClick("creator-follow")
        assertTrue(screen.settle { "我爱动漫" in workspace.followedAuthors })
        assertTrue(screen.shows("已关注"))
        screen.accessibilityClick("creator-tab-喜欢")
        assertTrue(screen.shows("作者尚未公开喜欢列表"))
    }

    @Test
    fun shareSheetOfALocalWorkHasNoPublicLinkToCopy() {
        openDemoWork()
        screen.accessibilityClick("分享")
        assertTrue(screen.shows("share-sheet"))
        screen.accessibilityClick("复制链接")
        assertTrue(screen.shows("此素材尚无公开链接"))
        val clipboard = AppSession.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertFalse(clipboard.hasPrimaryClip())
    }

    @Test
    fun communityTabOpensAWorkAndPagesThroughFollowedAuthors() {
        workspace.follow("我爱动漫")
        screen = AppSession.launchAsDeveloper().screen
        screen.tap("main-tab-community")
        assertTrue(screen.shows("community-hot-grid"))
        screen.tap("community-work-3")
        assertTrue(screen.shows("work-detail-3"))
        screen.back()
        screen.tap("community-tab-关注")
        assertTrue(screen.shows("community-video-pager"))
        assertTrue(screen.shows("work-detail-3"))
        assertFalse(screen.hasTag("work-detail-1"))
    }
}
