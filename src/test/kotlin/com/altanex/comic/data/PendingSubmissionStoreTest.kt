/*
 * Checks PendingSubmissionStore, which holds one request body per kind, server and account until
 * completed. retain may repeat the stored body but throws IllegalStateException for another, and
 * complete must give that same body. load returns null afterwards, or for any other server or
 * account.
 */
package com.altanex.comic.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The journal that lets an interrupted cloud submission be resumed instead of sent twice. */
@RunWith(RobolectricTestRunner::class)
class PendingSubmissionStoreTest {
    private val store = PendingSubmissionStore(RuntimeEnvironment.getApplication() as Context)

    @Test
    fun retainedRequestSurvivesUntilCompletedWithTheSameBody() {
        store.retain("generation", "http://127.0.0.1:1", "a", "{\"requestKey\":\"k1\"}")
        // A second store over the same application reads the body back, so the record outlives the
        // instance.
        assertEquals("{\"requestKey\":\"k1\"}", PendingSubmissionStore(RuntimeEnvironment.getApplication() as Context).load("generation", "http://127.0.0.1:1", "a"))
        // Retrying with the same body is accepted; another body may not replace it.
        store.retain("generation", "http://127.0.0.1:1", "a", "{\"requestKey\":\"k1\"}")
        assertThrows(IllegalStateException::class.java) { store.retain("generation", "http://127.0.0.1:1", "a", "{\"requestKey\":\"k2\"}") }
        // A mismatching body throws and leaves the record in place, as the next line's successful
        // complete shows.
        assertThrows(IllegalStateException::class.java) { store.complete("generation", "http://127.0.0.1:1", "a", "{}") }
        store.complete("generation", "http://127.0.0.1:1", "a", "{\"requestKey\":\"k1\"}")
        assertNull(store.load("generation", "http://127.0.0.1:1", "a"))
    }

    @Test
    fun recordsAreKeptPerServerAndAccount() {
        store.retain("generation", "http://127.0.0.1:1", "a", "body")
        assertNull(store.load("generation", "http://127.0.0.1:1", "b"))
        assertNull(store.load("generation", "http://127.0.0.1:2", "a"))
        // Account b holds nothing yet, so this refusal comes from the blank body alone.
        assertThrows(IllegalStateException::class.java) { store.retain("generation", "http://127.0.0.1:1", "b", " ") }
    }
}
