/*
 * Shows a daily task row only when kind is "daily". It reads credits and condition from the row's
 * embedded config_json, shows the title and reward text, and drives a single button that either
 * claims the reward or sends the user to publish or create.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ColumnScope.ServerRecordsDailyContent(
    kind: String,
    row: JSONObject,
    onPublish: (() -> Unit)?,
    onCreate: () -> Unit,
    busy: Boolean,
    actionBusy: MutableState<Boolean>,
    actionError: MutableState<String>,
    scope: CoroutineScope,
    pager: ServerPagedRows,
    server: ServerSession,
) {
    if (kind != "daily") return
    val config = JSONObject(row.optString("config_json", "{}"))
    val condition = config.optString("condition")
    val completed = row.optBoolean("completed")
    // A task can be acted on only for GENERATE, or for PUBLISH when an onPublish callback exists;
    // for example, PUBLISH with a null onPublish stays disabled until completed.
    val disabled = condition != "GENERATE" && !(condition == "PUBLISH" && onPublish != null)
    Text(label(row, "title"), color = PaperWhite)
    Text("\u5956\u52b1 ${config.optInt("credits")} \u7b97\u529b · \u6bcf\u65e5\u6309\u5317\u4eac\u65f6\u95f4\u6838\u9a8c", color = MutedWhite)
    if (!completed && condition == "PUBLISH") Text("\u516c\u5f00\u53d1\u5e03\u5e76\u5ba1\u6838\u901a\u8fc7\u540e\u53ef\u9886\u53d6", color = MutedWhite)
    // The label is chosen in priority order: claimed, then completed, then the condition.
    ProActionButton(
        if (row.optBoolean("claimed")) "\u5df2\u9886\u53d6" else if (completed) "\u9886\u53d6\u5956\u52b1" else if (condition == "PUBLISH") "\u53bb\u53d1\u5e03" else if (condition == "GENERATE") "\u53bb\u521b\u4f5c" else "\u4efb\u52a1\u6682\u4e0d\u53ef\u7528",
        {
            // Completed wins over the condition and claims through the shared busy and error
            // state. An uncompleted task with an unknown condition does nothing on click.
            if (completed) runServerRecordsAction(busy, scope, actionBusy, actionError, pager, server) {
                claimServerRecord(server, row)
            } else when (condition) {
                "PUBLISH" -> onPublish?.invoke()
                "GENERATE" -> onCreate()
            }
        },
        enabled = !busy && !row.optBoolean("claimed") && (completed || !disabled),
    )
}
