/*
 * Keeps one ServerHomeContent alive per session and home owner, and disposes it when either one
 * changes. contentFor is the only entry point: it swaps the session watcher, checks the owner
 * synchronously, and then builds the content lazily. close tears everything down.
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

class ServerHomeStateHolder : ViewModel() {
    /**
     * Main.immediate keeps owner-change handling on the main thread, and SupervisorJob stops one
     * failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var server: ServerSession? = null
    private var owner: HomeOwner? = null
    private var content: ServerHomeContent? = null
    private var watcher: Job? = null
    fun contentFor(session: ServerSession): ServerHomeContent {
        // This compares identity, not equality, so a new session object always resets the state
        // and restarts the watcher, even if it equals the old one.
        if (server !== session) {
            watcher?.cancel()
            content?.dispose()
            content = null
            owner = null
            server = session
            // Drop the cached content whenever the session's owner changes.
            watcher = scope.launch {
                snapshotFlow { homeOwner(session) }.collect { next ->
                    if (owner != next) {
                        content?.dispose()
                        content = null
                        owner = next
                    }
                }
            }
        }
        // The watcher reacts asynchronously, so the owner is also compared here before content is
        // returned.
        val nextOwner = homeOwner(session)
        if (owner != nextOwner) {
            content?.dispose()
            content = null
            owner = nextOwner
        }
        return content ?: ServerHomeContent(scope, session) {
            // The content counts as current only while this session is still held, the owner is
            // unchanged both as cached and as recomputed now, and the session is logged in.
            server === session && owner == nextOwner && homeOwner(session) == nextOwner && session.loggedIn
        }.also { content = it }
    }
    fun close() {
        content?.dispose()
        content = null
        watcher?.cancel()
        scope.cancel()
    }
    override fun onCleared() = close()
}
