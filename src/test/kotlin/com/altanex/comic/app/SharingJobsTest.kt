/*
 * Drives MainActivity against a fresh backend to check sharing a work (copy link, WeChat, system
 * share, revoke), sharing a homepage link, deleting a work from its share sheet, and opening an
 * incoming /open-work/ link. Most tests call signedIn, which starts the backend and signs in
 * before launch. The link-opening test starts the backend itself and signs in only after launch.
 * seedMyPost writes an approved image post for profileId straight into the store. Results are
 * checked through the clipboard, started intents, share records in the store and on-screen text,
 * each polled with until.
 */
package com.altanex.comic.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.altanex.backend.BackendStandIn
import com.altanex.backend.Media
import com.altanex.backend.Placeholder
import com.altanex.backend.Post
import com.altanex.backend.Share
import com.altanex.comic.BuildConfig
import com.altanex.comic.MainActivity
import com.altanex.comic.data.SharedWorkHandoff
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.ScreenDriver
import com.altanex.comic.testing.TestBackend
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.UUID

/** Jobs 11.1 and 11.2 (and 6.8's delete): sharing a work and opening a shared link, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SharingJobsTest {
    private lateinit var backend: BackendStandIn
    private lateinit var profileId: String

    @After
    fun stop() {
        // Guarded so that a test which failed before starting the backend does not throw a second
        // error in @After.
        if (::backend.isInitialized) backend.stop()
    }

    /**
     * Signs in before launch, so the app starts with a session already in place.
     */
    private fun signedIn(): ScreenDriver {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        profileId = AppSession.signIn(backend).getString("id")
        return AppSession.launch().screen
    }

    /** One published image work of the signed-in account; returns its post id. */
    private fun seedMyPost(title: String): String = synchronized(backend.store) {
        val s = backend.store
        val media = Media(s.id(), profileId, "PUBLISH", "image/png", Placeholder.png(64, 64, 0x44AA66), 64, 64, s.now())
        media.state = "APPROVED"
        s.media[media.id] = media
        val post = Post(s.id(), profileId, media.id, title, "描述", "illustration", s.now())
        s.posts[post.id] = post
        post.id
    }

    /** Opens my work [postId] from the profile's works list. */
    private fun ScreenDriver.openMyWork(postId: String) {
        tap("main-tab-profile")
        // The profile's works list has one tile per post, tagged with the post's id.
        assertTrue(until { hasTag("profile-cloud-$postId") })
        tap("profile-cloud-$postId")
        assertTrue(until { hasTag("server-work-share") })
    }

    private fun ScreenDriver.openShareSheet() {
        tap("server-work-share")
        assertTrue(until { hasTag("server-work-share-sheet") })
    }

    /**
     * Counts the user's share records that are not revoked. The work test expects 1 after the
     * first share and 0 after revoking.
     */
    private fun liveShares(): Int = synchronized(backend.store) { backend.store.shares.values.count { it.accountId == profileId && !it.revoked } }

    @Test
    fun shareMyWorkByLinkWeChatAndSystemShareThenRevoke() {
        val screen = signedIn()
        val postId = seedMyPost("分享的作品")
        screen.openMyWork(postId)

        // Copy link: the backend makes a share link and the message lands on the clipboard.
        screen.openShareSheet()
        screen.tap("share-option-复制链接")
        val clipboard = AppSession.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Polls the clipboard's first item until it holds the share path, since the link comes
        // back from the backend before it is copied.
        assertTrue(screen.until { clipboard.primaryClip?.getItemAt(0)?.text?.contains("/open-work/") == true })
        // One live share after copying. The WeChat and system shares below leave this at 1.
        assertEquals(1, liveShares())
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("分享的作品"))

        // WeChat takes the stand-in's https link; its answer comes back through WXEntryActivity.
        screen.openShareSheet()
        screen.tap("share-option-wechat_friend")
        // Polled until the helper reports that it delivered a WeChat answer back into the app.
        assertTrue(screen.until { TestBackend.deliverWeChatAnswer() })
        assertTrue(screen.until { screen.hasText("分享成功") })

        // System share: a chooser around ACTION_SEND carrying the same link.
        if (!screen.hasTag("server-work-share-sheet")) screen.openShareSheet()
        screen.tap("share-option-系统分享")
        var chooser: Intent? = null
        assertTrue(
            screen.until {
                // Drains the activities the app started and keeps the first chooser.
                // nextStartedActivity returns null when none are left, which ends the sequence.
                chooser = generateSequence { shadowOf(AppSession.app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
                chooser != null
            },
        )
        // The one-argument getParcelableExtra is deprecated on newer APIs; the suppression keeps
        // that call.
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/open-work/"))
        // The system share reuses the existing link instead of making a second one.
        assertEquals(1, liveShares())

        // Revoke: the live link is revoked on the backend.
        screen.openShareSheet()
        screen.tap("share-option-撤销链接")
        assertTrue(screen.until { liveShares() == 0 })
        assertTrue(screen.until { screen.hasText("分享链接已撤销") })
    }

    @Test
    fun shareMyHomepageMakesAPublicLinkCopiesItAndRevokesIt() {
        val screen = signedIn()
        val postId = seedMyPost("主页上的作品")
        screen.openMyWork(postId)
        screen.tap("server-work-author")
        assertTrue(screen.until { screen.hasTag("server-creator-share") })
        screen.tap("server-creator-share")
        assertTrue(screen.until { screen.hasTag("server-creator-share-sheet") })
        // Without a public link the owner is sent to link management first.
        screen.tap("share-option-复制链接")
        assertTrue(screen.until { screen.hasText("请先生成公开主页链接") })
        // Ticks the public-likes option before creating the link; the options check below confirms
        // it was stored.
        screen.tap("creator-share-likes")
        screen.tap("creator-share-create")
        // The user's latest PROFILE share, read again on each call so that polling sees fresh
        // state.
        val profileShare = { synchronized(backend.store) { backend.store.shares.values.lastOrNull { it.kind == "PROFILE" && it.accountId == profileId } } }
        assertTrue(screen.until { profileShare()?.revoked == false && screen.hasText("返回分享") })
        // options holds JSON, and the boolean's string form is compared.
        assertEquals("true", profileShare()!!.options["publicLikes"].toString())
        screen.tap("返回分享")
        screen.tap("share-option-复制链接")
        val clipboard = AppSession.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text must carry this share's own token in the /open-work/ path.
        assertTrue(screen.until { clipboard.primaryClip?.getItemAt(0)?.text?.contains("/open-work/${profileShare()!!.token}") == true })

        screen.tap("server-creator-share")
        // Link management is where the revoke control lives.
        screen.tap("share-option-管理链接")
        assertTrue(screen.until { screen.hasTag("creator-share-revoke") })
        screen.tap("creator-share-revoke")
        assertTrue(screen.until { profileShare()?.revoked == true })
    }

    @Test
    fun deleteMyPublishedWorkFromItsShareSheet() {
        val screen = signedIn()
        val postId = seedMyPost("要删除的作品")
        screen.openMyWork(postId)
        screen.openShareSheet()
        screen.tap("share-option-删除作品")
        assertTrue(screen.until { screen.hasText("删除这个作品？") })
        screen.tap("删除")
        // Deleting marks the post as deleted and keeps its entry: getValue would throw if the
        // entry were removed.
        assertTrue(screen.until { synchronized(backend.store) { backend.store.posts.getValue(postId).deleted } })
        // After deletion the work's page disappears from the screen.
        assertTrue(screen.until { !screen.hasTag("server-work-$postId") })
    }

    @Test
    fun sharedWorkLinkIsKeptUntilSignInThenOpensTheWork() {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        // A creator's published work with a share link, on the stand-in's https origin: the build's API origin.
        profileId = synchronized(backend.store) { backend.store.posts.values.first().authorId }
        val postId = seedMyPost("链接里的作品")
        // A random UUID with its dashes removed, 32 hex characters, serves as both the share key
        // and the link's reference.
        val reference = UUID.randomUUID().toString().replace("-", "")
        // A WORK share for the seeded post, with empty options.
        synchronized(backend.store) { backend.store.shares[reference] = Share(reference, profileId, "WORK", postId, JsonObject(emptyMap()), backend.store.now()) }
        val origin = backend.url
        // The link is only taken when it is on the build's API origin, so the backend's URL must
        // equal it.
        assertEquals(BuildConfig.API_BASE_URL, origin)
        val intent = Intent(AppSession.app, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("$origin/open-work/$reference"))
        val screen = AppSession.launch(intent).screen
        // Gives the app time to take the intent before the handoff is read.
        screen.waitFor(500)
        // Signed out, the link waits in the handoff (kept seven days) for a sign-in on its origin.
        assertEquals(reference, SharedWorkHandoff(AppSession.app, origin).pending()?.reference)
        // Signed in, the app opens the linked work.
        AppSession.signIn(backend)
        assertTrue(screen.until { screen.hasTag("server-work-share") && screen.hasText("链接里的作品") })
        // Opening the work consumes the pending link, so nothing is left waiting.
        assertEquals(null, SharedWorkHandoff(AppSession.app, origin).pending())
        // A link to another host is not taken.
        val foreign = Intent(AppSession.app, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://evil.example/open-work/$reference"))
        // receive returns null for a link whose host differs from the origin.
        assertEquals(null, SharedWorkHandoff(AppSession.app, origin).receive(foreign))
    }
}
