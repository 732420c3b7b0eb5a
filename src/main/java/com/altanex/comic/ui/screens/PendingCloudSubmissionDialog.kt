/*
 * Shows a dialog offering to resume an unconfirmed cloud request stored as JSON, and builds a
 * key-to-name lookup of video and image models. The dialog parses the request once per JSON string
 * for display and records the session's cache epoch when it opens. On confirm, it checks that the
 * same logged-in account, server and epoch are still current before passing the original JSON back
 * through onConfirm. Failures appear inline in the dialog instead of closing it.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.PendingCloudCommand
import com.altanex.comic.data.PendingSubmissionStore
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.ImageModelCapability
import com.altanex.comic.model.VideoModelCapability
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.MutedWhite
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun PendingCloudSubmissionDialog(
    requestJson: String,
    baseUrl: String,
    accountId: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val session = ServerSession.get(LocalContext.current)
    val context = LocalContext.current
    val pending = remember { PendingSubmissionStore(context) }
    val scope = rememberCoroutineScope()
    // Keyed on requestJson so a different pending request starts with no busy flag and no error.
    val busy = remember(requestJson) { mutableStateOf(false) }
    val error = remember(requestJson) { mutableStateOf<String?>(null) }
    // Fails when the JSON is malformed or requestKey is missing or blank. The check throws inside
    // runCatching, so both cases become a Failure and show the warning instead of the details.
    val parsed = remember(requestJson) { runCatching { JSONObject(requestJson).also { check(it.optString("requestKey").isNotBlank()) } } }
    val command = remember(requestJson) { runCatching { PendingCloudCommand.parse(requestJson) } }
    // Read when the dialog first composes for this request, server and account, so any later epoch
    // change makes the resend check fail.
    val startEpoch = remember(requestJson, baseUrl, accountId) { session.readCacheEpoch }

    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = {
            // Resends the stored JSON, never the current edits, once the same account, server and
            // epoch are still current; onConfirm then receives the new task's id.
            PendingCloudSubmissionDialogContent(command, busy, scope, session, baseUrl, accountId, startEpoch, pending, requestJson, onConfirm, error)
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !busy.value,
            ) { Text("稍后处理") }
        },
        title = { Text("发现未确认的云端请求", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("已保留未确认的原请求。关闭页面或重启应用不会换单；本次只核对原请求，不会发送当前编辑的新内容。")
                parsed.getOrNull()?.let { pendingJson ->
                    Text("原描述：${pendingJson.optString("prompt").take(180)}")
                    // optLong yields 0 when quotedCost is absent or not a number.
                    Text("原报价：${pendingJson.optLong("quotedCost")} 算力")
                    Text(
                        "请求编号：${pendingJson.optString("requestKey")}",
                        color = MutedWhite,
                        fontSize = 11.sp,
                    )
                }
                if (parsed.isFailure) {
                    Text("原请求记录异常，请保留应用数据并联系管理员核对。", color = Coral)
                }
                error.value?.let { Text(it, color = Coral) }
            }
        },
    )
}

@Composable
fun rememberModelNames(capabilities: JSONObject): Map<String, String> = remember(capabilities) {
    // On a duplicate key the image entry wins, because map plus keeps the right-hand value. Within
    // each list the last duplicate wins. The map is rebuilt only when the capabilities object
    // changes.
    VideoModelCapability.read(capabilities).associate { it.key to it.name } +
        ImageModelCapability.read(capabilities).associate { it.key to it.name }
}
