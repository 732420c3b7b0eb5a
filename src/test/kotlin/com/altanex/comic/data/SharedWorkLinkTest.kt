/*
 * Covers SharedWorkLink.parse and SharedWorkHandoff. parse accepts a work or profile reference
 * only as an exact open-work path on the given https origin. SharedWorkHandoff takes a link from a
 * VIEW intent and stores it in the shared_work_handoff preferences with its arrival second.
 * pending() returns it until finish gets the same link or the arrival time leaves the seven-day
 * window.
 */
package com.altanex.comic.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedWorkLinkTest {
    private val origin = "https://comics.example/"
    private val hex = "0123456789abcdef0123456789abcdef"
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun parsesWorkAndProfileReferencesOnTheExpectedOriginOnly() {
        // The origin's trailing slash is not kept in the parsed link.
        assertEquals(SharedWorkLink("https://comics.example", hex), SharedWorkLink.parse("https://comics.example/open-work/$hex", origin))
        val profile = "public-0a1b2c3d-0000-4fff-8aaa-0123456789AB"
        // Host case and the explicit default port 443 are ignored, and a profile reference may
        // keep upper-case hex while a work id may not.
        assertEquals(profile, SharedWorkLink.parse("https://COMICS.example:443/open-work/$profile", origin)?.reference)
        // Another host, plain http, user info, a query, a fragment, an upper-case work id or a longer path.
        listOf(
            "https://evil.example/open-work/$hex",
            "http://comics.example/open-work/$hex",
            "https://user@comics.example/open-work/$hex",
            "https://comics.example/open-work/$hex?x=1",
            "https://comics.example/open-work/$hex#top",
            "https://comics.example/open-work/${hex.uppercase()}",
            "https://comics.example/open-work/$hex/more",
            "https://comics.example:8443/open-work/$hex",
            "https://comics.example/open-work/" + "a".repeat(600),
            null,
        ).forEach { assertNull(it, SharedWorkLink.parse(it, origin)) }
    }

    @Test
    fun handoffKeepsALinkSevenDaysAndFinishClearsIt() {
        val handoff = SharedWorkHandoff(context, origin)
        val url = "https://comics.example/open-work/$hex"
        // Only VIEW intents are taken; SEND with the same data returns null.
        assertNull(handoff.receive(Intent(Intent.ACTION_SEND, Uri.parse(url))))
        val link = handoff.receive(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        assertEquals(hex, link?.reference)
        // A new instance (as after a restart) still hands it back.
        assertEquals(link, SharedWorkHandoff(context, origin).pending())

        val preferences = context.getSharedPreferences("shared_work_handoff", Context.MODE_PRIVATE)
        val now = Instant.now().epochSecond
        // The window is 604_800 seconds. An arrival 604_700 seconds ago, 100 inside, is still
        // pending, while one 604_900 seconds ago, 100 past, has expired.
        preferences.edit().putLong("received_at", now - 604_700).commit()
        assertEquals(link, handoff.pending())
        preferences.edit().putLong("received_at", now - 604_900).commit()
        assertNull(handoff.pending())
        // A clock set back (arrival in the future) is not trusted either.
        preferences.edit().putLong("received_at", now + 3_600).commit()
        assertNull(handoff.pending())

        preferences.edit().putLong("received_at", now).commit()
        // finish with another reference leaves the pending link; only the matching link clears it.
        handoff.finish(SharedWorkLink("https://comics.example", "f".repeat(32)))
        assertEquals(link, handoff.pending())
        handoff.finish(link!!)
        assertNull(handoff.pending())
    }
}
