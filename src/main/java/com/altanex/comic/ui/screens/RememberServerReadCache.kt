/*
 * Hands composables a read cache tied to the session's current owner. The holder comes from the
 * nearest ViewModelStoreOwner, so cached data outlives recomposition, and a new handle is made
 * whenever the owner changes.
 */
package com.altanex.comic.ui.screens

import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.altanex.comic.data.ServerSession

/**
 * A change in any of the three fields, such as a bumped readCacheEpoch, yields an unequal owner,
 * which align treats as a switch and clears the cache.
 */
internal fun ServerSession.readOwner(): ReadOwner =
    ReadOwner(baseUrl, profile?.optString("id") ?: "", readCacheEpoch)

@Composable
internal fun rememberServerReadCache(server: ServerSession, allowAnonymous: Boolean = false): ServerReadCache {
    // Key the backing holder to the nearest ViewModelStoreOwner found through the context chain;
    // without one, the holder is closed when it leaves composition.
    val activity = LocalContext.current
    val storeOwner = remember(activity) {
        // Walks the baseContext chain outward from the composition context and stops at the first
        // context that is a ViewModelStoreOwner.
        generateSequence(activity) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<ViewModelStoreOwner>()
            .firstOrNull()
    }
    val holder = remember(storeOwner) {
        storeOwner?.let { ViewModelProvider(it)[ServerReadCacheHolder::class.java] } ?: ServerReadCacheHolder()
    }
    DisposableEffect(holder, storeOwner) {
        onDispose { if (storeOwner == null) holder.close() }
    }
    val owner = server.readOwner()
    // Keying on owner swaps in a fresh handle after an account switch instead of keeping one whose
    // checks now fail.
    return remember(holder, server, owner, allowAnonymous) { holder.forSession(server, allowAnonymous) }
}
