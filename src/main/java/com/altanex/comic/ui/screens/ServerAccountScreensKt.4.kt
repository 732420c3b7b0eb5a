/*
 * Builds a lazy-list screen of server category templates: a header with a refresh button, a login
 * button when logged out, an error line, an empty notice, and one row per template with open, edit
 * and delete buttons. All state lives in remembered Compose values. Writes go through runAction,
 * which uses busy to block overlapping runs and checks with readCache that the account is
 * unchanged before and after the action. On success it drops the "templates" entry and increments
 * refreshCount, which a keyed effect follows to load the list again. The edit and delete buttons
 * only store the chosen template in selected, title or pending.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun ServerTemplatesScreen(
    session: ServerSession,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onOpenTemplate: (JSONObject) -> Unit,
) {
    var templates by remember { mutableStateOf(emptyList<JSONObject>()) }
    var refreshCount by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var sectionShown by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    var title by remember { mutableStateOf("") }
    var pending by remember { mutableStateOf<JSONObject?>(null) }
    // The cache is rebuilt whenever session.base or session.realAccount changes, so isCurrent is
    // judged against the account the cache was made for.
    val readCache = remember(session.base, session.realAccount) { ServerReadCache(session) }
    val readKey = "templates"
    val scope = rememberCoroutineScope()

    fun checkAccount() {
        // check throws IllegalStateException carrying this text, which runAction catches and shows
        // as the screen message.
        check(readCache.isCurrent()) { "登录账号已改变，请重新操作" }
    }

    // Runs one write action at a time, then drops the cached list so the next refresh reloads it.
    fun runAction(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        // Clearing the message removes the earlier error row while the new action runs.
        message = ""
        scope.launch {
            try {
                checkAccount()
                block()
                // Checking again after the action keeps a result from a switched account from
                // touching this cache or triggering a refresh.
                checkAccount()
                readCache.remove(readKey)
                refreshCount += 1
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = e.message ?: "操作失败"
            } finally {
                // Resetting busy in finally re-enables the buttons after success, failure or
                // cancellation.
                busy = false
            }
        }
    }

    // Opening the screen and each refresh load the list; the section shows once a load succeeds.
    LaunchedEffect(refreshCount, readCache) {
        if (!session.loggedIn) return@LaunchedEffect
        try {
            templates = JSONArray(session.request("/api/client/templates")).objects()
            sectionShown = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message = e.message ?: "加载失败"
        }
    }

    LazyColumn(
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 88.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ServerAccountHeaderCard(onBack) {
                Button(onClick = { refreshCount += 1 }, modifier = Modifier.fillMaxWidth()) { Text("刷新分类") }
            }
        }
        if (!session.loggedIn) item { ServerAccountLoginButton(onLogin) }
        if (message.isNotBlank()) {
            item { ServerAccountMessage(message) }
        }
        // The empty notice appears only once the section is shown, with no templates, nothing
        // running and no error.
        if (sectionShown && templates.isEmpty() && !busy && message.isBlank()) {
            item { ServerAccountEmptyText("暂无分类") }
        }
        // Each template needs a unique "id": getString throws when it is missing, unlike the
        // optString calls below, which fall back to "-".
        items(templates, key = { it.getString("id") }) { template ->
            ServerListRow(template.optString("name", "-"), null, "分类") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { onOpenTemplate(template) }, enabled = !busy) {
                        Text(template.optString("name", "-"))
                    }
                    OutlinedButton(
                        onClick = { selected = template; title = "编辑分类模板"; message = "" },
                        enabled = !busy,
                    ) { Text("编辑") }
                    // Delete only marks the template as pending and sends no request here.
                    OutlinedButton(onClick = { pending = template }, enabled = !busy) { Text("删除") }
                }
            }
        }
    }
}
