package com.altanex.comic.app

import android.graphics.BitmapFactory
import com.altanex.backend.BackendStandIn
import com.altanex.backend.Share
import com.altanex.comic.data.SearchHistoryStore
import com.altanex.comic.data.ServerSession
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.ScreenDriver
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs 3.2, 4.1, 4.2, 4.4, 4.5, 4.6, 4.7: search, feed tabs, creation details, comments, follows, creator pages, reports and blocks from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommunityJobsTest {
    private lateinit var backend: BackendStandIn
    /**
     * The signed-in account's id, used to match follows, comments, likes and report tickets to
     * this user.
     */
    private lateinit var profileId: String

    @After
    fun stop() = backend.stop()

    /**
     * Order matters: the backend must be running before sign-in, and launch comes last, once
     * consent and sign-in are recorded.
     */
    private fun signedIn(): ScreenDriver {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        profileId = AppSession.signIn(backend).getString("id")
        return AppSession.launch().screen
    }

    /**
     * Runs block with the Store as receiver inside synchronized(backend.store) and returns its
     * result, so callers can read or change the store in one locked step.
     */
    private fun <T> store(block: com.altanex.backend.Store.() -> T): T = synchronized(backend.store) { backend.store.block() }

    /**
     * first throws if no seeded post has this title, so a renamed seed fails here rather than
     * later on the screen.
     */
    private fun postId(title: String) = store { posts.values.first { it.title == title }.id }

    private fun accountId(nickname: String) = store { accounts.values.first { it.nickname == nickname }.id }

    /** Opens the seeded work [title] from the community tab. */
    private fun ScreenDriver.openWork(title: String): String {
        val id = postId(title)
        tap("main-tab-community")
        // Polls because the card can appear only after the feed has loaded.
        assertTrue(waitUntil { hasTag("server-post-$id") })
        tap("server-post-$id")
        assertTrue(waitUntil { hasTag("server-work-comments") })
        return id
    }

    @Test
    fun searchFindsWorkAndCreatorAndFollowsFromResults() {
        val screen = signedIn()
        screen.tap("home-search")
        assertTrue(screen.shows("热门搜索"))
        screen.type("search-field", "星河")
        screen.tap("search-submit")
        val creator = accountId("星河绘师")
        // The follow button's tag exists only for the creator's result row, so it shows that user
        // results have arrived; the two text checks then show the work results are filtered by the
        // query.
        assertTrue(screen.waitUntil { screen.hasTag("search-user-follow-$creator") })
        assertTrue(screen.shows("猫咪宇航员"))
        assertFalse(screen.hasText("雨后的街角"))

        screen.tap("search-user-follow-$creator")
        // Polls the store because the follow reaches the backend some time after the tap.
        assertTrue(screen.waitUntil { store { follows(profileId, creator) } })
        assertTrue(screen.shows("已关注"))
        val server = ServerSession.get(AppSession.app)
        // Search history is stored per server base URL and profile id; a single search leaves
        // exactly one entry.
        assertEquals(listOf("星河"), SearchHistoryStore(AppSession.app).read(server.baseUrl, profileId))
    }

    @Test
    fun hotSearchChipSearchesItsCategory() {
        val screen = signedIn()
        screen.tap("main-tab-community")
        screen.tap("community-search")
        assertTrue(screen.shows("水墨"))
        screen.tap("水墨")
        // The seeded 水墨 post is the third one.
        assertTrue(screen.shows("山间小屋"))
        assertFalse(screen.hasText("猫咪宇航员"))
    }

    @Test
    fun communityTabsFilterTheFeed() {
        val screen = signedIn()
        val creator = accountId("星河绘师")
        screen.tap("main-tab-community")
        assertTrue(screen.shows("雨后的街角"))
        screen.tap("community-tab-关注")
        assertTrue(screen.shows("关注的创作者还没有作品"))
        // Adds the follow straight to the store, bypassing the UI; going to 视频 and back makes the
        // 关注 tab load again and pick up the new relation.
        store { relations += Triple(profileId, creator, "FOLLOW") }
        screen.tap("community-tab-视频")
        assertTrue(screen.shows("暂无作品"))
        screen.tap("community-tab-关注")
        assertTrue(screen.shows("猫咪宇航员"))
        assertFalse(screen.hasText("雨后的街角"))
    }

    @Test
    fun feedCardsDrawOtherCreatorsCovers() {
        val screen = signedIn()
        val id = postId("雨后的街角")
        // Decodes the stored cover and keeps pixel (0,0) without its alpha byte, to compare with
        // colourAt; for example, an opaque 0xFF112233 becomes 0x112233.
        val cover = store { media.getValue(posts.getValue(id).mediaId).bytes }.let { BitmapFactory.decodeByteArray(it, 0, it.size).getPixel(0, 0) and 0xFFFFFF }
        // The home feed's card, below the shelves, then the community grid's.
        assertTrue(screen.waitUntil { (screen.hasTag("server-post-$id") && screen.colourAt("server-post-$id") != null) || screen.scrollDown("home-screen", 300f).let { false } })
        assertTrue(screen.until { screen.colourAt("server-post-$id") == cover })
        screen.tap("main-tab-community")
        assertTrue(screen.until { screen.hasTag("server-community-grid") && screen.hasTag("server-post-$id") && screen.colourAt("server-post-$id") == cover })
    }

    @Test
    fun workPageOpensItsImageFullscreenAndShowsCreationParameters() {
        val screen = signedIn()
        val post = screen.openWork("雨后的街角")
        assertTrue(screen.shows(AppSession.shownTime(store { posts.getValue(post).createdAt })))
        screen.tap("server-work-fullscreen-open")
        assertTrue(screen.until { screen.hasTag("server-work-image-fullscreen") })
        screen.tap("退出全屏")
        // Renders a frame each round until the details button is back after leaving fullscreen.
        assertTrue(screen.until { screen.frameBelow(); screen.hasTag("server-work-details") })
        screen.tap("server-work-details")
        assertTrue(screen.shows("创意详情"))
        assertTrue(screen.shows("雨后的街角，霓虹倒影，赛璐璐风格"))
        assertTrue(screen.shows("seedream、高清、3:4、1张"))
        assertTrue(screen.hasTag("server-work-description-remix"))
    }

    @Test
    fun commentIsWrittenLikedRepliedToAndDeleted() {
        val screen = signedIn()
        val post = screen.openWork("雨后的街角")
        screen.tap("server-work-comments")
        assertTrue(screen.shows("色彩好舒服！"))
        // The seeded comment was written half an hour ago.
        assertTrue(screen.hasText("分钟前"))
        screen.waitFor(1_000) // the sheet slides in

        // The draft keeps at most 300 characters, so a longer text reaches the backend cut there.
        val long = "光影真好看" + "。".repeat(400)
        // The text is 5 + 400 = 405 characters; the store should hold long.take(300), that is
        // 光影真好看 and 295 。.
        screen.type("server-comment-input", long)
        screen.tap("发布")
        // Matching post, author and text keeps the seeded comments from satisfying the wait.
        assertTrue(screen.waitUntil { store { comments.values.any { it.postId == post && it.authorId == profileId && it.text == long.take(300) } } })
        assertTrue(screen.shows("光影真好看"))
        assertTrue(screen.hasText("刚刚"))

        val seeded = store { comments.values.first { it.text == "色彩好舒服！" } }
        screen.tap("server-comment-like-${seeded.id}")
        assertTrue(screen.waitUntil { store { profileId in seeded.likes } })
        // Tapping a comment's text starts a reply to it, shown by the 回复 prefix naming its author.
        screen.tap("色彩好舒服！")
        assertTrue(screen.shows("回复 墨团子"))
        screen.type("server-comment-input", "同感")
        screen.tap("发布")
        // parentId ties the new comment to the seeded one, so it was stored as a reply.
        assertTrue(screen.waitUntil { store { comments.values.any { it.text == "同感" && it.parentId == seeded.id && it.authorId == profileId } } })

        // startsWith because the stored text is the truncated one.
        val mine = store { comments.values.first { it.text.startsWith("光影真好看") }.id }
        screen.longPress("server-comment-$mine")
        assertTrue(screen.shows("删除"))
        screen.waitFor(1_000) // the action sheet slides in
        screen.tap("删除")
        // Deletion sets a flag; the comment stays in the store marked deleted.
        assertTrue(screen.waitUntil { store { comments.getValue(mine).deleted } })
        assertTrue(screen.waitUntil { !screen.hasText("光影真好看") })
    }

    @Test
    fun reportOfCommentReachesBackend() {
        val screen = signedIn()
        screen.openWork("雨后的街角")
        screen.tap("server-work-comments")
        assertTrue(screen.shows("色彩好舒服！"))
        screen.waitFor(1_000) // the sheet slides in
        val seeded = store { comments.values.first { it.text == "色彩好舒服！" }.id }
        // Another account's comment offers a report, not a delete.
        screen.longPress("server-comment-$seeded")
        assertTrue(screen.shows("举报"))
        screen.waitFor(1_000)
        // Checked after the sheet has settled, so a late 删除 item would still be caught.
        assertFalse(screen.hasText("删除"))
        screen.tap("举报")
        assertTrue(screen.shows("举报内容"))
        screen.waitFor(1_000)
        screen.tap("辱骂/引战/宣扬仇恨")
        screen.tap("提交")
        val filed = screen.waitUntil {
            // Matches on the ticket fields' string form holding both the comment id and the
            // COMMENT kind.
            store { tickets.values.any { it.kind == "reports" && seeded in it.fields.toString() && "COMMENT" in it.fields.toString() } }
        }
        assertTrue(filed)
    }

    @Test
    fun followAndUnfollowFromCreatorPageReachBackend() {
        val screen = signedIn()
        screen.openWork("猫咪宇航员")
        screen.tap("server-work-author")
        val creator = accountId("星河绘师")
        assertTrue(screen.waitUntil { screen.hasTag("server-creator-follow") })
        assertTrue(screen.shows("科幻与城市夜景。"))
        screen.tap("server-creator-follow")
        assertTrue(screen.waitUntil { store { follows(profileId, creator) } })
        // counter reads the text just before 粉丝: 1 after following, 0 after unfollowing, with the
        // button label switching back to +关注.
        assertTrue(screen.until { screen.counter("粉丝") == "1" && !screen.hasText("+关注") })
        screen.tap("server-creator-follow")
        assertTrue(screen.waitUntil { store { !follows(profileId, creator) } })
        assertTrue(screen.until { screen.counter("粉丝") == "0" && screen.hasText("+关注") })

        // The 喜欢 tab lists the works the creator liked once their public homepage link shares them.
        screen.tap("喜欢")
        assertTrue(screen.shows("作者尚未公开喜欢列表"))
        // Publishes the creator's public-likes share; going back and reopening the creator page
        // makes it load the likes again.
        store { shares["public-likes"] = Share("public-likes", creator, "PROFILE", creator, JsonObject(mapOf("publicLikes" to JsonPrimitive(true))), now()) }
        screen.back()
        screen.tap("server-work-author")
        assertTrue(screen.waitUntil { screen.hasTag("server-creator-follow") })
        screen.tap("喜欢")
        assertTrue(screen.shows("雨后的街角"))
        screen.tap("雨后的街角")
        // The liked work opens its own page, tagged with the post id.
        assertTrue(screen.until { screen.hasTag("server-work-${postId("雨后的街角")}") })
    }

    /** The count shown above [label] in the creator page's header. */
    private fun ScreenDriver.counter(label: String): String? = texts().let { it.getOrNull(it.indexOf(label) - 1) }

    @Test
    fun reportOfWorkReachesBackend() {
        val screen = signedIn()
        val post = screen.openWork("山间小屋")
        screen.tap("举报")
        assertTrue(screen.shows("举报内容"))
        screen.waitFor(1_000) // the sheet slides in
        screen.tap("色情信息")
        screen.tap("提交")
        val filed = screen.waitUntil {
            // Also checks the reporter and the chosen reason, so only this report counts.
            store { tickets.values.any { it.kind == "reports" && it.accountId == profileId && post in it.fields.toString() && "色情信息" in it.fields.toString() } }
        }
        assertTrue(filed)
        assertTrue(screen.shows("举报已提交"))
    }

    @Test
    fun blockHidesCreatorsWorks() {
        val screen = signedIn()
        screen.openWork("山间小屋")
        screen.tap("server-work-author")
        val creator = accountId("墨团子")
        assertTrue(screen.waitUntil { screen.hasTag("server-creator-follow") })
        screen.tap("server-creator-more")
        assertTrue(screen.shows("拉黑该用户"))
        screen.tap("拉黑该用户")
        // shows is given a tag here: the block confirmation button.
        assertTrue(screen.shows("server-creator-block"))
        screen.tap("server-creator-block")
        assertTrue(screen.waitUntil { store { blocks(profileId, creator) } })
        // Back on the community tab, a search for the creator finds none of their works.
        assertTrue(screen.waitUntil { if (!screen.hasTag("community-search")) screen.back(); screen.hasTag("community-search") })
        screen.tap("community-search")
        screen.type("search-field", "墨团子")
        screen.tap("search-submit")
        assertTrue(screen.shows("没有找到相关作品"))
        // This work title must not appear among the results.
        assertFalse(screen.hasText("竹林茶会"))
    }
}
