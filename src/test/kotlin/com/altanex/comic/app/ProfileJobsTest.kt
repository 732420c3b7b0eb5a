/*
 * Drives MainActivity under Robolectric against a fresh backend for each test, covering the
 * profile tab's editor, its connection lists, its received likes and its liked-video pager. Each
 * test taps tagged nodes and then reads the backend's store to confirm the result. Every test
 * begins with profileTab, which starts the backend, signs in and stores profileId before anything
 * else reads them. Seed code runs under synchronized(backend.store) before launch, and every later
 * store read takes the same lock.
 */
package com.altanex.comic.app

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.altanex.backend.BackendStandIn
import com.altanex.backend.Placeholder
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.DeviceMediaStore
import com.altanex.comic.testing.ScreenDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 7.1 (video pager), 7.2 (nickname, avatar), 7.4, 7.5: the profile lists, editor, connections and received likes, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileJobsTest {
    /**
     * Set by profileTab, which each test calls first; stop() depends on it being set.
     */
    private lateinit var backend: BackendStandIn
    /**
     * Id from the sign-in response's "id". Seeds and store reads use it to tell the user's own
     * records from other accounts' records.
     */
    private lateinit var profileId: String

    @After
    fun stop() = backend.stop()

    /** Signs in, lets [seed] change the stand-in's state, then launches on the profile tab. */
    private fun profileTab(seed: () -> Unit = {}): ScreenDriver {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        profileId = AppSession.signIn(backend).getString("id")
        // The seed runs under the store lock and before launch, so the app's first load already
        // sees the seeded rows.
        synchronized(backend.store) { seed() }
        val screen = AppSession.launch().screen
        screen.tap("main-tab-profile")
        // Returns only once the profile screen's tag is present, so callers start from a rendered
        // profile tab.
        assertTrue(screen.waitUntil { screen.hasTag("profile-screen") })
        return screen
    }

    @Test
    fun nicknameTypedInTheEditorIsSaved() {
        val screen = profileTab()
        screen.tap("profile-display-name")
        // The editor has loaded once its nickname row shows.
        assertTrue(screen.shows("server-profile-nickname-row"))
        // A good load reports no failure.
        screen.waitFor(500)
        // Checked after the 500 ms wait, so a late failure message would have had time to appear.
        assertFalse(screen.hasText("资料读取或校验失败"))
        screen.tap("server-profile-nickname-row")
        assertTrue(screen.shows("server-profile-nickname"))
        screen.type("server-profile-nickname", "晚风画册")
        screen.tap("profile-text-save")
        assertTrue(screen.shows("资料已保存"))
        // Read straight from the account record, which proves the save reached the backend and did
        // not only change the screen.
        assertEquals("晚风画册", synchronized(backend.store) { backend.store.accounts.getValue(profileId).nickname })
    }

    @Test
    fun avatarPickedFromTheGalleryIsUploadedAndSaved() {
        // Installs the media store that the picker lists. addImage's return value is put into the
        // picker's gallery-media tag below.
        val store = DeviceMediaStore.install()
        val picture = store.addImage("me.png", Placeholder.png(400, 400, 0x4488CC))
        // The media-read permissions are granted before launch, so the app finds them already held
        // when the gallery opens.
        shadowOf(AppSession.app).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
        )
        val screen = profileTab()
        screen.tap("profile-display-name")
        assertTrue(screen.shows("server-profile-nickname-row"))
        screen.waitFor(300)
        screen.tap("头像")
        assertTrue(screen.shows("profile-image-preview"))
        screen.tap("profile-image-preview")
        assertTrue(screen.shows("gallery-media-$picture"))
        screen.tap("gallery-media-$picture")
        screen.tap("gallery-confirm")
        assertTrue(screen.shows("profile-image-save"))
        screen.waitFor(300)
        screen.tap("profile-image-save")
        assertTrue(screen.shows("头像已保存"))
        val avatar = synchronized(backend.store) { backend.store.accounts.getValue(profileId).avatar }
        // The account's avatar holds a media id. Looking that media up and checking for image/png
        // shows the picked 400x400 picture was uploaded and stored as media.
        assertEquals("image/png", synchronized(backend.store) { backend.store.media.getValue(avatar!!).type })
    }

    /** The row button stays disabled while the list's last action reloads it. */
    private fun ScreenDriver.enabled(tag: String): Boolean = waitUntil {
        // Used as waitUntil's condition. A node matches only if it carries the tag and has no
        // Disabled entry in its semantics.
        nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == tag && !it.config.contains(SemanticsProperties.Disabled) }
    }

    @Test
    fun fanIsFollowedBackAndBlockedUserUnblocked() {
        lateinit var fan: String
        lateinit var blocked: String
        // The seed picks two other accounts and adds one FOLLOW and one BLOCK, so the two lists
        // each start with one known row.
        val screen = profileTab {
            fan = backend.store.accounts.values.first { it.id != profileId }.id
            // Taking last instead of first, plus the `it.id != fan` check, keeps the blocked
            // account distinct from the fan.
            blocked = backend.store.accounts.values.last { it.id != profileId && it.id != fan }.id
            // Relations are (from, to, kind) triples: here the fan follows the user.
            backend.store.relations += Triple(fan, profileId, "FOLLOW")
            // Here the user blocks the other account.
            backend.store.relations += Triple(profileId, blocked, "BLOCK")
        }
        screen.tap("粉丝 ›")
        assertTrue(screen.shows("connection-primary-$fan"))
        // The button must be enabled before the tap, or the tap could land while the list is still
        // reloading.
        assertTrue(screen.enabled("connection-primary-$fan"))
        screen.tap("connection-primary-$fan")
        // Following back adds the reverse triple (user, fan, FOLLOW).
        assertTrue(screen.waitUntil { synchronized(backend.store) { Triple(profileId, fan, "FOLLOW") in backend.store.relations } })

        screen.tap("server-connections-tab-BLOCK")
        assertTrue(screen.shows("connection-primary-$blocked"))
        assertTrue(screen.enabled("connection-primary-$blocked"))
        screen.tap("connection-primary-$blocked")
        // Unblocking removes the BLOCK triple instead of adding a new one.
        assertTrue(screen.waitUntil { synchronized(backend.store) { Triple(profileId, blocked, "BLOCK") !in backend.store.relations } })
    }

    @Test
    fun receivedLikeIsListedAndItsNoticeHidden() {
        val screen = profileTab {
            val post = backend.store.posts.values.first { it.authorId != profileId }
            // The actor passed is the post's author, so the liker shown in the list is that
            // author.
            backend.store.notify(profileId, "LIKE", "收到点赞", "赞了你的作品", post.authorId, post.id)
        }
        // single() also proves the seed made exactly one LIKE notification for this account.
        val liker = synchronized(backend.store) { backend.store.notifications.values.single { it.accountId == profileId && it.kind == "LIKE" } }
        val name = synchronized(backend.store) { backend.store.accounts.getValue(liker.actorId!!).nickname }
        screen.tap("已获赞 ›")
        // The row text joins the actor's nickname with a fixed suffix, so the test rebuilds it
        // from the store.
        assertTrue(screen.shows("${name}点赞了你的作品"))
        screen.tap("删除点赞通知")
        assertTrue(screen.shows("删除通知"))
        screen.tap("删除通知")
        // Notifications are keyed by id. Deleting removes the entry, and the list then shows its
        // empty text.
        assertTrue(screen.waitUntil { synchronized(backend.store) { liker.id !in backend.store.notifications } })
        assertTrue(screen.shows("暂无收到的点赞"))
    }

    @Test
    fun likedVideoOpensInThePagerOfTheLikedList() {
        val videos = mutableListOf<String>()
        val screen = profileTab {
            val store = backend.store
            val author = store.posts.values.first().authorId
            // Two video posts by one existing author, both liked by the user. Post i is created at
            // now() - i, so video 0 is one millisecond newer than video 1; the pager expects video
            // 0 first and video 1 next.
            repeat(2) { i ->
                val media = com.altanex.backend.Media(store.id(), author, "PUBLISH", "video/mp4", ByteArray(64), 720, 1280, store.now() - i)
                media.state = "APPROVED"
                store.media[media.id] = media
                // The post shares its media's creation time, so the order of the posts matches the
                // order of the media.
                val post = com.altanex.backend.Post(store.id(), author, media.id, "短片$i", "", "comic", media.createdAt)
                store.posts[post.id] = post
                // The (user, post, LIKE) reaction is what places each post in the user's liked
                // list.
                store.reactions += Triple(profileId, post.id, "LIKE")
                videos += post.id
            }
        }
        screen.tap("profile-feed-Liked")
        // Scrolls the profile screen 600 px so the liked tiles come into view before one is looked
        // for.
        screen.scrollDown("profile-screen", 600f)
        assertTrue(screen.shows("profile-cloud-${videos[0]}"))
        screen.tap("profile-cloud-${videos[0]}")
        assertTrue(screen.shows("account-route-PROFILE_VIDEO"))
        assertTrue(screen.shows("server-work-${videos[0]}"))
        // The next page is the liked list's next work, not a community feed's.
        screen.scrollDown("server-community-pager", 1_000f)
        assertTrue(screen.shows("server-work-${videos[1]}"))
        screen.back()
        // Back leaves the pager and returns to the profile screen.
        assertTrue(screen.shows("profile-screen"))
    }
}
