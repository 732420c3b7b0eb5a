/*
 * Keeps a per-ViewModel least-recently-used cache of strings, scoped to one server session and one
 * read owner at a time. forSession binds the session and starts a watcher that realigns when the
 * owner changes. It returns a ServerReadCache whose lambdas capture the owner seen at creation and
 * route to get, put and remove. Each access rechecks the session's live owner, and align wipes all
 * entries whenever the owner differs, so data never crosses owners.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ServerReadCacheHolder : ViewModel() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var session: ServerSession? = null
    private var watcher: Job? = null
    private var owner: ReadOwner? = null
    private var closed = false
    /**
     * The true access-order flag moves every read or written key to the end, so iteration starts
     * at the least recently used entry, which the eviction loop relies on.
     */
    private val entries = LinkedHashMap<String, String>(16, 0.75f, true)
    /**
     * Running total of size() over all entries, adjusted on every insert and removal.
     */
    private var bytes = 0L

    /**
     * Estimates two bytes per character, so a 10-character key with a 90-character value counts as
     * 200.
     */
    private fun size(key: String, value: String) = (key.length + value.length) * 2L

    @Synchronized
    internal fun align(next: ReadOwner?) {
        // Any unequal owner, including the null left by clear, drops every entry before the new
        // owner is stored.
        if (owner == next) return
        entries.clear()
        bytes = 0
        owner = next
    }

    // Reads and writes only apply while the current session still belongs to the expected owner.
    @Synchronized
    private fun get(expected: ReadOwner, key: String): String? {
        if (closed || session?.readOwner() != expected) return null
        align(expected)
        return entries[key]
    }

    @Synchronized
    private fun put(expected: ReadOwner, key: String, value: String) {
        if (closed || session?.readOwner() != expected) return
        align(expected)
        // The old entry's size is subtracted first, so an oversized replacement still removes the
        // stale value.
        entries.remove(key)?.let { bytes -= size(key, it) }
        val itemBytes = size(key, value)
        // Single entries above 2 MiB are not cached.
        if (itemBytes > 2L * 1024 * 1024) return
        entries[key] = value
        bytes += itemBytes
        // Evict least recently used entries beyond 64 items or 8 MiB in total.
        while (entries.size > 64 || bytes > 8L * 1024 * 1024) {
            // The first entry in access order is the least recently used one.
            val eldest = entries.entries.iterator().next()
            bytes -= size(eldest.key, eldest.value)
            entries.remove(eldest.key)
        }
    }

    @Synchronized
    private fun remove(expected: ReadOwner, key: String) {
        if (closed || session?.readOwner() != expected) return
        align(expected)
        entries.remove(key)?.let { bytes -= size(key, it) }
    }

    fun forSession(server: ServerSession, allowAnonymous: Boolean = false): ServerReadCache {
        // Identity comparison means a different session object resets the cache and replaces the
        // watcher, even for the same server.
        if (session !== server) {
            watcher?.cancel()
            clear()
            session = server
            watcher = scope.launch {
                // Watch the session's read owner so an account switch on the same server clears
                // cached data even without further cache calls.
                snapshotFlow { server.readOwner() }.collect { align(it) }
            }
        }
        // The owner is captured once: after an account switch, this handle's reads return null and
        // its writes are ignored.
        val expected = server.readOwner()
        align(expected)

        // Reports whether this handle is still usable: the holder is open, the session is
        // unchanged, the owner matches, and the server is enabled and logged in unless anonymous
        // use is allowed.
        fun current() = !closed && session === server &&
                server.readOwner() == expected && server.enabled &&
                (allowAnonymous || server.loggedIn)

        return ServerReadCache(
            ::current,
            { key -> get(expected, key) },
            { key, value -> put(expected, key, value) },
            { key -> remove(expected, key) },
        )
    }

    @Synchronized
    private fun clear() {
        entries.clear()
        bytes = 0
        owner = null
    }

    fun close() {
        // Mark the holder closed before clearing so a late write from an old cache cannot
        // repopulate entries.
        closed = true
        watcher?.cancel()
        scope.cancel()
        clear()
    }
    override fun onCleared() = close()
}
