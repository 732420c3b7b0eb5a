/*
 * Shows the signed-in account's server templates and lets the user use, rename or delete them. The
 * list starts from rows already held in readCache, so it can appear before the network answers. A
 * LaunchedEffect fetches the list again whenever the reload counter, the cache, the account key or
 * the resume revision changes. Writes go through action, which clears the cached snapshot and
 * bumps reload after success so the effect refetches. Every state update is guarded by
 * readCache.isCurrent, so work that finishes after an account switch leaves the new account's
 * screen alone.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.coral
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable
fun ServerTemplatesScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onUse: (JSONObject) -> Unit
) {
    val context = LocalContext.current
    val session = ServerSession.get(context)
    val scope = rememberCoroutineScope()
    // Joins base URL and profile id, so switching server or account changes the key; for example,
    // base "B" with id "7" gives "B|7", and no profile gives "B|".
    val profileKey = "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}"
    val readCache = rememberServerReadCache(session)
    val resumeRevision = rememberServerResumeRevision()
    val readKey = "templates"
    // These states are keyed on readCache, so a new cache instance resets them all.
    var items by remember(readCache) { mutableStateOf<List<JSONObject>>(readRows(readCache, "templates") ?: emptyList()) }
    var reload by remember(readCache) { mutableIntStateOf(0) }
    var error by remember(readCache) { mutableStateOf("") }
    var busy by remember(readCache) { mutableStateOf(false) }
    // Stays false until a cached or fetched result exists, so the empty-list message never shows
    // before the first load.
    var loaded by remember(readCache) { mutableStateOf(readCache.get("templates") != null) }
    var editing by remember(readCache) { mutableStateOf<JSONObject?>(null) }
    // Saveable, so a half-typed title survives recreation, but it resets when profileKey changes.
    var editTitle by rememberSaveable(profileKey) { mutableStateOf("") }
    var deleting by remember(readCache) { mutableStateOf<JSONObject?>(null) }

    // Stops work whose result belongs to an account that is no longer current.
    fun checkAccount() {
        // On the JVM this is the coroutine cancellation type, so callers rethrow it and skip their
        // state updates instead of reporting it.
        if (!readCache.isCurrent()) throw CancellationException()
    }

    // Runs one write against the server and reloads the list afterwards.
    fun action(block: suspend () -> Unit) {
        // Runs in the composition's scope, so leaving the screen cancels an unfinished write.
        scope.launch {
            busy = true
            error = ""
            try {
                block()
                // Checked after the write, so a success from a stale account neither clears the
                // cache nor triggers a reload.
                checkAccount()
                // The snapshot is outdated after a write; bumping reload then restarts the effect
                // to fetch fresh rows.
                readCache.remove(readKey)
                reload += 1
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                if (readCache.isCurrent()) error = cause.message ?: "操作失败"
            } finally {
                if (readCache.isCurrent()) busy = false
            }
        }
    }

    // A key change cancels the running fetch and starts a new one.
    LaunchedEffect(reload, readCache, profileKey, resumeRevision) {
        // Logged out means no fetch; the list shows only the login button.
        if (!session.loggedIn) return@LaunchedEffect
        busy = true
        error = ""
        try {
            val loadedItems = JSONArray(session.request("/api/client/templates")).objects()
            // Stops a superseded run before it overwrites newer state.
            currentCoroutineContext().ensureActive()
            checkAccount()
            items = loadedItems
            loaded = true
            saveRows(readCache, readKey, loadedItems)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            currentCoroutineContext().ensureActive()
            if (readCache.isCurrent()) {
                // Some failures make the cached rows invalid, so rows, flag and cache entry are
                // cleared together. Other failures keep the old list on screen with the message.
                if (invalidatesReadSnapshot(cause)) {
                    items = emptyList()
                    loaded = false
                    readCache.remove(readKey)
                }
                error = cause.message ?: "加载失败"
            }
        } finally {
            // Throws if cancelled, which leaves busy to the run that replaced this one.
            currentCoroutineContext().ensureActive()
            if (readCache.isCurrent()) busy = false
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { TextButton(onClick = onBack) { Text("返回") } }
        if (!session.loggedIn) {
            item { Button(onClick = onLogin) { Text("登录") } }
        } else {
            item { TextButton(enabled = !busy, onClick = { reload += 1 }) { Text("刷新") } }
            if (error.isNotBlank()) item { Text(error, color = coral) }
            if (loaded && items.isEmpty()) item { Text("暂无模板") }
            items.forEach { template ->
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(template.optString("title"))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(enabled = !busy, onClick = { onUse(template) }) { Text("使用") }
                            // Copies the current title into the field before opening the dialog.
                            TextButton(enabled = !busy, onClick = { editTitle = template.optString("title"); editing = template }) { Text("编辑") }
                            TextButton(enabled = !busy, onClick = { deleting = template }) { Text("删除") }
                        }
                    }
                }
            }
        }
    }

    editing?.let { template ->
        AlertDialog(
            onDismissRequest = { if (!busy) editing = null },
            confirmButton = {
                TextButton(enabled = !busy && editTitle.isNotBlank(), onClick = {
                    action {
                        session.request("/api/client/templates/${template.optString("id")}", "PATCH", JSONObject().put("title", editTitle.trim()))
                        // Cleared only after the request returns; on failure the dialog stays open
                        // and shows the error.
                        editing = null
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(enabled = !busy, onClick = { editing = null }) { Text("取消") } },
            title = { Text("编辑模板") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Caps the title at 120 characters.
                    OutlinedTextField(editTitle, { editTitle = it.take(120) }, enabled = !busy)
                    if (error.isNotBlank()) Text(error, color = coral)
                }
            }
        )
    }
    deleting?.let { template ->
        AlertDialog(
            onDismissRequest = { if (!busy) deleting = null },
            confirmButton = {
                TextButton(enabled = !busy, onClick = {
                    action {
                        session.request("/api/client/templates/${template.optString("id")}", "DELETE")
                        // Like editing, the dialog closes only when the DELETE succeeds.
                        deleting = null
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(enabled = !busy, onClick = { deleting = null }) { Text("取消") } },
            title = { Text("删除模板？") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("不会删除原生成任务与资产。")
                    if (error.isNotBlank()) Text(error, color = coral)
                }
            }
        )
    }

}
