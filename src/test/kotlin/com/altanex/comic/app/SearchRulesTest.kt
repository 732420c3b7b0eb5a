/*
 * Plain Robolectric unit tests, with no backend and no screen. They cover SearchHistoryStore's
 * history per origin and account, the in-memory history kept by rememberQuery, and
 * serverSearchWorksPath.
 */
package com.altanex.comic.app

import androidx.compose.runtime.mutableStateOf
import com.altanex.comic.data.SearchHistoryStore
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.testing.AppSession
import com.altanex.comic.ui.screens.rememberQuery
import com.altanex.comic.ui.screens.serverSearchWorksPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules search rests on: the saved history per server and account, the in-memory history, the works query. */
@RunWith(RobolectricTestRunner::class)
class SearchRulesTest {
    /**
     * The origin the saved history is keyed under. The first test shows that the same origin with
     * a trailing slash finds the same list.
     */
    private val origin = "http://127.0.0.1:9000"

    @Test
    fun savedHistoryMovesRepeatsToFrontAndKeepsTen() {
        val store = SearchHistoryStore(AppSession.app)
        (1..12).forEach { store.record(origin, "a", "q$it") }
        val history = store.record("$origin/", "a", "  q5 ")
        // Twelve queries, then a padded q5 recorded under "$origin/". The trimmed q5 moves to the
        // front, the rest stay newest first, and q2 and q1 drop off to keep ten.
        assertEquals(listOf("q5", "q12", "q11", "q10", "q9", "q8", "q7", "q6", "q4", "q3"), history)
        assertEquals(history, store.read(origin, "a"))
        // A blank query changes nothing and returns the current list.
        assertEquals(history, store.record(origin, "a", "   "))
    }

    @Test
    fun savedHistoryBelongsToOneAccountAndNeedsOne() {
        val store = SearchHistoryStore(AppSession.app)
        store.record(origin, "a", "星河")
        // History is per account, so account b sees nothing that a recorded.
        assertEquals(emptyList<String>(), store.read(origin, "b"))
        // With an empty account id nothing is recorded, and an empty list comes back.
        assertEquals(emptyList<String>(), store.record(origin, "", "星河"))
        // A 150-character query is cut to its first 100 characters.
        assertEquals(listOf("x".repeat(100)), store.record(origin, "c", "x".repeat(150)))
        store.clear(origin, "a")
        assertTrue(store.read(origin, "a").isEmpty())
    }

    @Test
    fun inMemoryHistoryTakesTrimmedQueriesOnce() {
        val history = mutableListOf<String>()
        val session = VirtualSession(AppSession.app)
        listOf(" 剑来 ", "遮天", "剑来", "  ").forEach { rememberQuery(session, history, mutableStateOf(it)) }
        // The padded first query is trimmed, so its later exact repeat is not added again, and the
        // blank query is skipped.
        assertEquals(listOf("剑来", "遮天"), history)
        (1..20).forEach { rememberQuery(session, history, mutableStateOf("q$it")) }
        // Twenty more queries push the list to its cap of ten, newest first.
        assertEquals(10, history.size)
        assertEquals("q20", history.first())
    }

    @Test
    fun worksQueryIsTrimmedAndEncoded() {
        // Outer spaces are trimmed, then the query is form-encoded: the inner space becomes +, &
        // becomes %26, and the non-ASCII character is percent-encoded as UTF-8.
        assertEquals("/api/client/posts?type=ALL&q=%E6%98%9F+%26a", serverSearchWorksPath("  星 &a "))
    }
}
