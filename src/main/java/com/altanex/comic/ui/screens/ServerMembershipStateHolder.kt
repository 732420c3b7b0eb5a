/*
 * Keeps one ServerMembershipContent per session and membership owner, and invalidates it when
 * either one changes. contentFor swaps the tracked session, cancels the old watcher, and starts a
 * snapshotFlow collector that clears the cached content when the session's owner changes.
 * contentFor also compares the owner directly, so a change the collector has not yet seen still
 * yields fresh content. close invalidates the content and cancels the watcher and scope, and
 * onCleared calls it.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.MembershipCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class ServerMembershipStateHolder : ViewModel() {
    /**
     * SupervisorJob keeps a failed watcher from cancelling the scope, and Main.immediate runs
     * collection on the main thread alongside contentFor.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var server: ServerSession? = null
    private var owner: MembershipOwner? = null
    private var content: ServerMembershipContent? = null
    private var watcher: Job? = null

    fun contentFor(session: ServerSession): ServerMembershipContent {
        // The check compares identity, so a new but equal session instance still resets
        // everything.
        if (server !== session) {
            watcher?.cancel()
            content?.invalidate()
            content = null
            owner = null
            server = session
            // Drop the cached content whenever the session's owner changes.
            watcher = scope.launch {
                snapshotFlow { session.membershipOwner() }.collect { nextOwner ->
                    if (owner != nextOwner) {
                        content?.invalidate()
                        content = null
                        owner = nextOwner
                    }
                }
            }
        }
        // This synchronous check covers owner changes that the launched collector has not
        // processed yet.
        val currentOwner = session.membershipOwner()
        if (owner != currentOwner) {
            content?.invalidate()
            content = null
            owner = currentOwner
        }
        // A missing profile gives an empty string. A tier outside MembershipCatalog.tiers falls
        // back to the fixed default.
        val defaultTier = MembershipCatalog.normalize(session.profile?.optString("tier").orEmpty())
            .takeIf { it in MembershipCatalog.tiers }
            ?: "黄金会员"
        return content ?: ServerMembershipContent(defaultTier) {
            // The content stays valid only while this holder still tracks the same session and
            // owner and the session is logged in.
            server === session && owner == currentOwner && session.membershipOwner() == currentOwner && session.loggedIn
        }.also { content = it }
    }

    fun close() {
        content?.invalidate()
        content = null
        watcher?.cancel()
        // Once the scope is cancelled, a later contentFor still returns content, but its watcher
        // never runs.
        scope.cancel()
    }

    override fun onCleared() {
        close()
    }
}
