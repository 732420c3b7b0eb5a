/*
 * Keeps a server-backed list of JSON rows in Compose state, loading it page by page through the
 * injected fetch and mirroring it to a JSON snapshot through writeSnapshot. Only one request runs
 * at a time on the given scope. A generation counter, bumped by each request and by cancel, lets
 * late results from superseded jobs be dropped. Every mutation first checks ownerCurrent, so a
 * holder that no longer owns the list changes nothing. State can be restored from an earlier
 * snapshot, and more() then continues from the saved page.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ServerPagedRows(
    private val scope: CoroutineScope,
    private val path: String,
    private val pageSize: Int = 50,
    private val paginated: Boolean = true,
    private val ownerCurrent: () -> Boolean,
    readSnapshot: String? = null,
    private val writeSnapshot: (String?) -> Unit = {},
    private val fetch: suspend (String) -> List<JSONObject>,
) {
    // Any parse error or failed check yields null, so a malformed snapshot or one in another
    // format simply starts empty.
    private val restored = readSnapshot?.let { text ->
        runCatching {
            val obj = JSONObject(text)
            check(obj.getInt("format") == 1)
            val loaded = obj.getInt("loadedPage")
            check(loaded >= 0)
            val used = obj.getBoolean("hasLoaded")
            // A snapshot that claims hasLoaded must record at least page 1.
            check(!used || loaded > 0)
            obj.getJSONArray("rows").objects() to Triple(loaded, obj.getBoolean("hasMore"), used)
        }.getOrNull()
    }
    var rows by mutableStateOf(restored?.first.orEmpty())
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
        private set
    var hasMore by mutableStateOf(restored?.second?.second ?: false)
        private set
    var hasLoaded by mutableStateOf(restored?.second?.third ?: false)
        private set
    private var loadedPage = restored?.second?.first ?: 0
    // These two record the last request so that retry() can repeat it exactly.
    private var requestedPage = 1
    private var requestedWindow = false
    private var generation = 0
    private var job: Job? = null

    fun refresh() {
        cancel()
        requestPage(1, replaceWindow = false)
    }

    fun refreshLoaded() {
        cancel()
        // Reloads pages 1 through loadedPage and replaces the rows. When nothing has been loaded
        // yet, it loads page 1.
        requestPage(loadedPage.coerceAtLeast(1), replaceWindow = true)
    }

    fun more() {
        // Appends the next page. If a load is still busy, requestPage ignores the call instead of
        // cancelling the load.
        if (hasMore) requestPage(loadedPage + 1, replaceWindow = false)
    }

    fun retry() {
        requestPage(requestedPage, requestedWindow)
    }

    fun cancel() {
        generation++
        job?.cancel()
        job = null
        busy = false
    }

    fun discardSnapshot() {
        if (!ownerCurrent()) return
        cancel()
        rows = emptyList()
        hasMore = false
        hasLoaded = false
        loadedPage = 0
        requestedPage = 1
        requestedWindow = false
        error = ""
        writeSnapshot(null)
    }

    private fun saveSnapshot() {
        if (!ownerCurrent()) return
        writeSnapshot(
            JSONObject()
                .put("format", 1)
                .put("rows", JSONArray(rows))
                .put("loadedPage", loadedPage)
                .put("hasMore", hasMore)
                .put("hasLoaded", hasLoaded)
                .toString(),
        )
    }

    fun updateRow(id: String, change: (JSONObject) -> JSONObject) {
        if (!ownerCurrent()) return
        // change receives a copy, so it may mutate its argument without touching the row it
        // replaces.
        rows = rows.map { row -> if (row.optString("id") == id) change(JSONObject(row.toString())) else row }
        saveSnapshot()
    }

    fun prependRow(row: JSONObject) {
        if (!ownerCurrent()) return
        val id = row.getString("id")
        // The row goes first, and any older row with the same id is dropped.
        rows = listOf(JSONObject(row.toString())) + rows.filter { it.getString("id") != id }
        saveSnapshot()
    }

    fun removeRows(matches: (JSONObject) -> Boolean) {
        if (!ownerCurrent()) return
        rows = rows.filter { !matches(it) }
        saveSnapshot()
    }

    private fun requestPage(page: Int, replaceWindow: Boolean) {
        // refresh and refreshLoaded cancel first, so they get past the busy guard; more and retry
        // do not.
        if (busy || !ownerCurrent()) return
        val attempt = ++generation
        requestedPage = page
        requestedWindow = replaceWindow
        busy = true
        error = ""
        job = scope.launch {
            try {
                val loaded = mutableListOf<JSONObject>()
                var lastPage = page
                var lastBatchSize = 0
                // Replacing the window reloads every page from the first one up to the requested page.
                val startPage = if (replaceWindow) 1 else page
                for (currentPage in startPage..page) {
                    lastPage = currentPage
                    val url = if (paginated) {
                        // For example, "/list?x=1" becomes "/list?x=1&page=2&size=50".
                        val separator = if (path.contains('?')) "&" else "?"
                        "$path${separator}page=$currentPage&size=$pageSize"
                    } else {
                        path
                    }
                    val batch = fetch(url)
                    ensureActive()
                    // A newer request or cancel has bumped generation, or ownership was lost, so
                    // this batch is discarded.
                    if (attempt != generation || !ownerCurrent()) return@launch
                    loaded += batch
                    lastBatchSize = batch.size
                    // A short batch is the last page. With pageSize 50, a window reload of pages
                    // 1..3 whose page 2 returns 20 rows stops there, and loadedPage becomes 2.
                    if (!paginated || batch.size < pageSize) break
                }
                val merged = if (page == 1 || replaceWindow) loaded else rows + loaded
                // distinctBy keeps the first occurrence, so an appended row with an id already in
                // the list is dropped.
                rows = merged.distinctBy { it.getString("id") }
                loadedPage = lastPage
                // A full final batch means another page may exist. Unpaginated lists never have
                // more.
                hasMore = paginated && lastBatchSize == pageSize
                hasLoaded = true
                saveSnapshot()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Errors from a superseded attempt are ignored.
                if (attempt == generation && ownerCurrent()) {
                    if (invalidatesReadSnapshot(error)) {
                        rows = emptyList()
                        hasMore = false
                        hasLoaded = false
                        loadedPage = 0
                        requestedPage = 1
                        requestedWindow = false
                        writeSnapshot(null)
                    }
                    this@ServerPagedRows.error = error.message ?: "加载失败，请重试"
                }
            } finally {
                // cancel has already cleared busy for an old job, so only the current attempt
                // clears it. This stops a stale job from unlocking a newer request.
                if (attempt == generation) busy = false
            }
        }
    }
}
