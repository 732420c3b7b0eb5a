/*
 * Compose helpers that keep scroll positions and paged rows in the per-server read cache. The two
 * viewport functions read a saved JSON index and offset from the cache and use it to seed a lazy
 * state. They write the position back on every scroll change and again on disposal.
 * rememberServerPagedRows builds a ServerPagedRows keyed by its inputs and hands it cache-backed
 * snapshot callbacks plus an isActive check. It refreshes loaded pages whenever the resume
 * revision changes. ServerLoadMore calls more while pages remain.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshotFlow
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.flow.distinctUntilChanged
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun rememberServerGridState(server: ServerSession, key: String): LazyStaggeredGridState {
    val state = rememberServerReadCache(server)
    // The "viewport:grid:" prefix keeps grid positions apart from list positions that share the
    // same key.
    val cacheKey = "viewport:grid:$key"
    // Parsed once per cache and key; malformed JSON becomes null, so the grid starts at index 0,
    // offset 0.
    val saved = remember(state, cacheKey) {
        state.get(cacheKey)?.let { value ->
            runCatching { JSONObject(value) }.getOrNull()
        }
    }
    // key() forces a fresh state seeded from the new saved value when the cache or key changes. A
    // missing field reads as 0 through optInt, and negative stored values clamp to 0.
    val scroll = key(state, cacheKey) {
        rememberLazyStaggeredGridState(
            initialFirstVisibleItemIndex = saved?.optInt("index")?.coerceAtLeast(0) ?: 0,
            initialFirstVisibleItemScrollOffset = saved?.optInt("offset")?.coerceAtLeast(0) ?: 0
        )
    }
    // Each distinct (index, offset) pair overwrites the entry, so scrolling to 12/40 stores
    // {"index":12,"offset":40}.
    LaunchedEffect(state, cacheKey, scroll) {
        snapshotFlow {
            scroll.firstVisibleItemIndex to scroll.firstVisibleItemScrollOffset
        }.distinctUntilChanged().collect {
            val value = JSONObject()
                .put("index", scroll.firstVisibleItemIndex)
                .put("offset", scroll.firstVisibleItemScrollOffset)
                .toString()
            state.put(cacheKey, value)
        }
    }
    // Saves the final position when the state leaves composition or its keys change, after the
    // collector above has been cancelled.
    DisposableEffect(state, cacheKey, scroll) {
        onDispose {
            val value = JSONObject()
                .put("index", scroll.firstVisibleItemIndex)
                .put("offset", scroll.firstVisibleItemScrollOffset)
                .toString()
            state.put(cacheKey, value)
        }
    }
    return scroll
}

@Composable
fun rememberServerListState(server: ServerSession, key: String): LazyListState {
    val state = rememberServerReadCache(server)
    // Mirrors the grid version, with the "viewport:list:" prefix.
    val cacheKey = "viewport:list:$key"
    val saved = remember(state, cacheKey) {
        state.get(cacheKey)?.let { value ->
            runCatching { JSONObject(value) }.getOrNull()
        }
    }
    val scroll = key(state, cacheKey) {
        rememberLazyListState(
            initialFirstVisibleItemIndex = saved?.optInt("index")?.coerceAtLeast(0) ?: 0,
            initialFirstVisibleItemScrollOffset = saved?.optInt("offset")?.coerceAtLeast(0) ?: 0
        )
    }
    LaunchedEffect(state, cacheKey, scroll) {
        snapshotFlow {
            scroll.firstVisibleItemIndex to scroll.firstVisibleItemScrollOffset
        }.distinctUntilChanged().collect {
            val value = JSONObject()
                .put("index", scroll.firstVisibleItemIndex)
                .put("offset", scroll.firstVisibleItemScrollOffset)
                .toString()
            state.put(cacheKey, value)
        }
    }
    DisposableEffect(state, cacheKey, scroll) {
        onDispose {
            val value = JSONObject()
                .put("index", scroll.firstVisibleItemIndex)
                .put("offset", scroll.firstVisibleItemScrollOffset)
                .toString()
            state.put(cacheKey, value)
        }
    }
    return scroll
}

@Composable
fun rememberServerPagedRows(
    server: ServerSession,
    path: String,
    eager: Boolean = true,
    pageSize: Int = 50,
    filter: String = "",
    restore: Boolean = true,
    responseItems: String? = null,
    refreshOnResume: Boolean = true,
    read: suspend (String) -> String = { server.request(it) }
): ServerPagedRows {
    val scope = rememberCoroutineScope()
    val baseUrl = server.baseUrl
    // Captured at composition so isActive can detect a later profile switch.
    val profileId = server.profile?.optString("id")
    val cache = rememberServerReadCache(server)
    // Serialises every input that shapes the pages, for example
    // ["pager-v1","/comics",true,50,"",true,null]. read and refreshOnResume are left out, so
    // changing them keeps the existing pager.
    val stableCacheKey = remember(path, eager, pageSize, filter, restore, responseItems) {
        JSONArray()
            .put("pager-v1")
            .put(path)
            .put(eager)
            .put(pageSize)
            .put(filter)
            .put(restore)
            .put(responseItems ?: JSONObject.NULL)
            .toString()
    }
    val pager = remember(cache, stableCacheKey) {
        // Built once per cache and key, so scope, read and server stay as first captured. A null
        // snapshot deletes the cache entry. With responseItems set, the body must be an object
        // holding that array; otherwise it must be a top-level array, and parse errors propagate.
        ServerPagedRows(
            scope = scope,
            path = path,
            pageSize = pageSize,
            // Active only while the same server and profile are still signed in.
            ownerCurrent = {
                restore &&
                    cache.isCurrent() &&
                    server.loggedIn &&
                    baseUrl == server.baseUrl &&
                    profileId == server.profile?.optString("id")
            },
            readSnapshot = if (restore) cache.get(stableCacheKey) else null,
            writeSnapshot = { snapshot ->
                if (snapshot == null) cache.remove(stableCacheKey) else cache.put(stableCacheKey, snapshot)
            },
            fetch = { pageUrl ->
                val document = read(pageUrl)
                val array = responseItems?.let { key ->
                    JSONObject(document).getJSONArray(key)
                } ?: JSONArray(document)
                objects(array)
            }
        )
    }
    if (refreshOnResume) {
        val resumeRevision = rememberServerResumeRevision()
        // Runs on first composition and on each new resume revision, but only refreshes while
        // restore is on and the session is logged in.
        LaunchedEffect(pager, resumeRevision) {
            if (restore && server.loggedIn) pager.refreshLoaded()
        }
    }
    DisposableEffect(pager) {
        // Cancels the pager's work when it is replaced or leaves composition.
        onDispose { pager.cancel() }
    }
    return pager
}

@Composable
fun ServerLoadMore(pager: ServerPagedRows, enabled: Boolean = true) {
    // Hidden once hasMore is false. The button is disabled and shows a loading label while busy,
    // which prevents overlapping page requests.
    if (pager.hasMore) {
        TextButton(onClick = pager::more, enabled = enabled && !pager.busy) {
            Text(if (pager.busy) "正在加载…" else "加载更多")
        }
    }
}
