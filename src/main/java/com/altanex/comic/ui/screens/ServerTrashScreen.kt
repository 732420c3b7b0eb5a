/*
 * Shows the signed-in account's cloud trash as a paged list and lets the user restore one media
 * item at a time through a confirmation dialog. Rows come from rememberServerPagedRows, and the
 * local selected, busy and failure states drive the dialog and the status lines. A restore posts
 * the item's version, checks the account before and after the request, and then reloads the pages
 * already fetched. If the user is not logged in, only a login button is shown.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.components.ProCard
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun ServerTrashScreen(onBack: () -> Unit, onLogin: () -> Unit) {
    val context = LocalContext.current
    val session = ServerSession.get(context)
    val scope = rememberCoroutineScope()
    // Joins the server base URL and the profile id, for example "base|42", or "base|" when there
    // is no profile, so later steps can tell whether the account changed.
    val owner = "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}"
    val paged = rememberServerPagedRows(session, "/api/client/media/trash", pageSize = 30, responseItems = "items")
    // These states are keyed on owner, so a change of server or account starts with no selection,
    // no busy flag and no message.
    var selected by remember(owner) { mutableStateOf<JSONObject?>(null) }
    var busy by remember(owner) { mutableStateOf(false) }
    var failure by remember(owner) { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        DetailTopBar("云端回收站", onBack, "刷新", {
            // Clears the dialog and any old message before reloading, so stale results are not
            // shown against fresh rows.
            selected = null
            failure = ""
            paged.refresh()
        })
        // Column's content lambda is inline, so this return leaves the whole screen function, and
        // the restore dialog below is never built when logged out.
        if (!session.loggedIn) { ProActionButton("登录后查看回收站", onLogin); return }
        Text("回收站仍占用云端容量。恢复仅恢复素材，不恢复已删除作品或绕过审核，也不会更改本机副本。", Modifier.padding(12.dp), color = mutedWhite)
        // failure also carries the success message, so it is not shown in the error colour here.
        if (failure.isNotBlank()) Text(failure, Modifier.padding(12.dp), color = cyan)
        if (paged.error.isNotBlank()) Column(Modifier.padding(12.dp)) {
            Text(paged.error, color = coral)
            TextButton(onClick = paged::retry) { Text("重试") }
        }
        // The empty state needs a finished load with no rows, no load running and no error, so it
        // does not flash before the first page arrives.
        if (paged.hasLoaded && paged.rows.isEmpty() && !paged.busy && paged.error.isBlank())
            SocialEmptyState(Modifier.fillMaxWidth().weight(1f), "云端回收站为空")
        LazyColumn(
            Modifier.weight(1f).testTag("server-trash-list"),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(paged.rows, key = { it.getString("id") }) { item ->
                ProCard(modifier = Modifier.testTag("trashed-${item.getString("id")}")) {
                    Text(item.optString("filename"), color = paperWhite)
                    Text(if (item.optString("mime_type").startsWith("video/")) "视频素材" else "图片素材", color = mutedWhite)
                    Text("回收于 ${serverDate(item.optString("deleted_at"))}", color = mutedWhite)
                    // Blocker reasons are listed only for items the server marks as not
                    // restorable.
                    if (!item.optBoolean("restorable")) item.optJSONArray("restore_blockers")?.let { blockers ->
                        repeat(blockers.length()) { Text(blockers.getString(it), color = coral) }
                    }
                    TextButton(
                        onClick = { selected = item; failure = "" },
                        enabled = !busy && !paged.busy && item.optBoolean("restorable"),
                        modifier = Modifier.testTag("restore-${item.getString("id")}")
                    ) { Text("恢复素材") }
                }
            }
            // Loading more pages is disabled while a restore is running.
            item { ServerLoadMore(paged, !busy) }
        }
    }
    selected?.let { item ->
        AlertDialog(
            onDismissRequest = { if (!busy) selected = null },
            title = { Text("恢复云端素材？") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(item.optString("filename"))
                Text("恢复后可在创作库查看。已有审核限制继续生效，已删除作品不会重新发布。")
                if (failure.isNotBlank()) Text(failure, color = coral)
            } },
            confirmButton = {
                TextButton(enabled = !busy, onClick = {
                    if (busy) return@TextButton
                    busy = true
                    failure = ""
                    scope.launch {
                        try {
                            // The owner is checked both before and after the request, so a
                            // response that arrives after an account switch is not applied to the
                            // new account.
                            checkOwner(session, owner)
                            val result = JSONObject(session.request(
                                "/api/client/media/${item.getString("id")}/restore",
                                "POST",
                                JSONObject().put("version", item.getLong("version"))
                            ))
                            checkOwner(session, owner)
                            // A missing "deleted" field counts as true, so success needs ok to be
                            // true and deleted to be explicitly false.
                            if (!result.optBoolean("ok") || result.optBoolean("deleted", true))
                                error("后台尚未确认恢复，请刷新核对原素材")
                            selected = null
                            failure = "素材已恢复，可返回创作库查看"
                            // Reloads the pages already fetched so the restored item drops out of
                            // the list.
                            paged.refreshLoaded()
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            failure = error.message ?: "恢复结果待核对，请先刷新回收站"
                        } finally { busy = false }
                    }
                }) { Text(if (busy) "恢复中…" else "确认恢复") }
            },
            dismissButton = { TextButton(enabled = !busy, onClick = { selected = null }) { Text("取消") } }
        )
    }
}

// Fails when the signed-in server or account no longer matches the one the screen was opened for.
private fun checkOwner(session: ServerSession, owner: String) {
    // Throws IllegalStateException with this message, which the restore handler catches and shows
    // as the failure text.
    check(session.loggedIn && owner == "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}") {
        "登录账号已改变，请重新操作"
    }
}
