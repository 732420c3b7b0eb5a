/*
 * Robolectric tests that start a backend, accept consent, sign in through AppSession and launch
 * MainActivity, then drive the screen by tags and text. Each test checks either what the screen
 * shows or what reached backend.store, reading the store inside synchronized(backend.store). Every
 * test assigns backend before anything can fail, so the @After stop has a backend to stop.
 */
package com.altanex.comic.app

import android.content.Intent
import com.altanex.backend.BackendStandIn
import com.altanex.comic.MainActivity
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.ScreenDriver
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs 3.1, 4.2, 4.3, 7.1, 8.1, 9.1: the account routes open their server screens from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountRoutesTest {
    private lateinit var backend: BackendStandIn
    private lateinit var profileId: String

    @After
    fun stop() = backend.stop()

    /**
     * The order matters: backend, consent, then sign-in, and only then launch, so the app starts
     * already signed in. The sign-in result's "id" becomes profileId.
     */
    private fun signedIn(intent: Intent? = null): ScreenDriver {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        profileId = AppSession.signIn(backend).getString("id")
        return (if (intent == null) AppSession.launch() else AppSession.launch(intent)).screen
    }

    @Test
    fun homeFeedShowsSeededPosts() {
        val screen = signedIn()
        assertTrue(screen.shows("雨后的街角"))
    }

    @Test
    fun communityWorkOpensAndLikeReachesBackend() {
        val screen = signedIn()
        screen.tap("main-tab-community")
        // Finds the seeded post by title; first throws if no such post exists, which fails the
        // test.
        val post = synchronized(backend.store) { backend.store.posts.values.first { it.title == "雨后的街角" } }
        assertTrue(screen.waitUntil { screen.hasTag("server-post-${post.id}") })
        screen.tap("server-post-${post.id}")
        assertTrue(screen.waitUntil { screen.hasTag("server-work-like") })
        assertTrue(screen.shows("雨后的街角"))

        screen.tap("server-work-like")
        // waitUntil polls until a reaction with this profile first and LIKE third appears, and
        // returns whether it did.
        val liked = screen.waitUntil {
            synchronized(backend.store) { backend.store.reactions.any { it.first == profileId && it.third == "LIKE" } }
        }
        assertTrue(liked)
    }

    @Test
    fun profileTabShowsMyNickname() {
        val screen = signedIn()
        val nickname = synchronized(backend.store) { backend.store.accounts.getValue(profileId).nickname }
        screen.tap("main-tab-profile")
        assertTrue(screen.shows(nickname))
    }

    @Test
    fun inboxShowsBackendNotification() {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        profileId = AppSession.signIn(backend).getString("id")
        // The notification is stored before launch, so the inbox has it when the notifications
        // action opens the screen.
        synchronized(backend.store) { backend.store.notify(profileId, "SYSTEM", "系统通知", "作品审核通过", null, null) }
        val intent = Intent(AppSession.app, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_NOTIFICATIONS)
        val screen = AppSession.launch(intent).screen
        assertTrue(screen.shows("消息中心"))
        assertTrue(screen.shows("系统通知未读"))
        screen.tap("系统通知未读")
        assertTrue(screen.shows("作品审核通过"))
    }

    @Test
    fun membershipShowsTiersAndLeavesOrdersUnpaid() {
        val screen = signedIn()
        screen.tap("main-tab-profile")
        assertTrue(screen.waitUntil { screen.hasText("会员") })
        screen.tap("会员")
        assertTrue(screen.shows("会员中心"))
        assertTrue(screen.shows("黄金会员"))
        // Purchase opens, but nothing on this route pays an order.
        assertTrue(screen.shows("立即购买"))
        // Passes only if no order in the store has status PAID.
        assertTrue(synchronized(backend.store) { backend.store.orders.values.none { it.status == "PAID" } })
    }
}
