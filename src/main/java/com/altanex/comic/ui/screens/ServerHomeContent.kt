/*
 * Holds the home-screen state for one server session: the catalog, the category list and
 * selection, the banner page, the grid scroll, and a cache of paged feeds keyed by category id.
 * refreshCatalog runs a single job that loads categories alongside the catalog, and results are
 * applied only while current() still returns true. A failure that invalidates the read snapshot
 * clears the catalog, categories and selection, and discards every cached feed's snapshot. pause
 * stops work but keeps data; dispose also drops it.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.altanex.comic.data.ServerSession
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ServerHomeContent(
    private val scope: CoroutineScope,
    private val server: ServerSession,
    private val current: () -> Boolean
) {
    var catalog by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var categories by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var categoryError by mutableStateOf("")
        private set
    var catalogLoaded by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
    var categoryId by mutableStateOf("")
    var bannerPage by mutableIntStateOf(0)
    val scroll = LazyStaggeredGridState()
    private val feeds = mutableMapOf<String, ServerPagedRows>()
    private var catalogJob: Job? = null

    /**
     * Feeds are built lazily and reused per id, 20 rows per page; the empty id is the unfiltered
     * feed, and the id is URL-encoded before going into the query.
     */
    fun feed(categoryId: String): ServerPagedRows = feeds.getOrPut(categoryId) {
        val encoded = URLEncoder.encode(categoryId, Charsets.UTF_8.name())
        ServerPagedRows(
            scope,
            "/api/client/posts?type=ALL&category=$encoded",
            20,
            ownerCurrent = current
        ) { path -> objects(JSONArray(server.readHome(path))) }
    }

    /**
     * Recomputed on every read as at most the first 20 rows of the unfiltered feed.
     */
    val popular get() = feed("").rows.take(20)

    /**
     * Returns early while a catalog job is still active, so repeated calls never stack jobs.
     */
    fun refreshCatalog() { if (catalogJob?.isActive == true || !current()) return; error = ""; categoryError = ""; catalogJob = scope.launch { val categoryRefresh = launch { refreshCategories() }; val t = readRows("/api/client/catalog"); if (!current()) return@launch; t.onSuccess { catalog = it; catalogLoaded = true }.onFailure { failure -> if (failure.invalidatesReadSnapshot()) { catalog = emptyList(); catalogLoaded = false; categories = emptyList(); categoryId = ""; feeds.values.forEach { rows -> rows.discardSnapshot() }; categoryRefresh.cancel() }; error = failure.message ?: "内容暂未更新，请重试" } } }

    /**
     * Keeps only categories with a non-blank id and title, then drops a selection and any cached
     * feed whose id vanished; with categories a, b and feeds "", a, c, only c is cancelled.
     */
    suspend fun refreshCategories() { val t = readRows("/api/client/post-categories"); if (!current()) return; t.onSuccess { rows -> categories = rows.filter { it.optString("id").isNotBlank() && it.optString("title").isNotBlank() }; val ids = categories.mapTo(linkedSetOf()) { it.getString("id") }; if (categoryId.isNotBlank() && categoryId !in ids) categoryId = ""; feeds.keys.filter { it.isNotBlank() && it !in ids }.forEach { feeds.remove(it)?.cancel() } }.onFailure { failure -> if (failure.invalidatesReadSnapshot()) { categories = emptyList(); categoryId = "" }; categoryError = failure.message?.ifBlank { null } ?: "风格分类暂未加载" } }
    /**
     * Cancellation is rethrown so pause() stops callers rather than surfacing as a failed Result.
     */
    private suspend fun readRows(path: String): Result<List<JSONObject>> = try {
        Result.success(objects(JSONArray(server.readHome(path))))
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        Result.failure(failure)
    }
    fun pause() { catalogJob?.cancel(); catalogJob = null; feeds.values.forEach { it.cancel() } }
    /**
     * Clearing feeds makes the next feed() call build fresh pagers.
     */
    fun dispose() { pause(); catalog = emptyList(); catalogLoaded = false; categories = emptyList(); feeds.clear() }
}
