/*
 * Shows the user's cloud generation history as a scrollable, paged list, and lets them open a task
 * or review a generation request stored on the device that has not yet synced. The screen gets
 * task rows from the server session and parses each row's parameters JSON. Each row is labelled
 * through model names keyed as "provider:model". A pending record, loaded once per server and
 * user, opens a review dialog through a boolean flag.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.PendingSubmissionStore
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.generationProviderName
import com.altanex.comic.model.generationProviderPath
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.mutedWhite
import org.json.JSONObject

/** Returns the provider name; for providers with a generation path, the display name of the task's model. */
fun taskModelLabel(task: JSONObject, parameters: JSONObject, modelNames: Map<String, String>): String {
    val provider = parameters.optString("provider")
    if (generationProviderPath(provider) != null) {
        // The model comes from the parameters, and from the task's own "model" field when that is
        // blank.
        val model = parameters.optString("model").ifBlank { task.optString("model") }
        // For example, provider "p" with model "m" looks up "p:m". If that key is absent the raw
        // "m" is shown, and if the model is blank the provider name is shown.
        return modelNames["$provider:$model"] ?: model.ifBlank { generationProviderName(provider) }
    }
    return generationProviderName(provider)
}

@Composable
fun CloudHistoryScreen(onBack: () -> Unit, onTask: (String) -> Unit) {
    val context = LocalContext.current
    val session = ServerSession.get(context)
    val rows = rememberServerPagedRows(session, "/api/client/tasks")
    val baseUrl = session.baseUrl
    val userId = session.profile?.optString("id").orEmpty()
    val modelNames = rememberModelNames(session.capabilities)
    // Keyed on server and user, so switching either reloads the record. runCatching keeps a failed
    // load as a failure Result, which the warning text reports.
    val pendingResult = remember(baseUrl, userId) {
        runCatching { PendingSubmissionStore(context).load("generation", baseUrl, userId) }
    }
    // Created under the same keys, so the review flag starts false again for a new server or user.
    val reviewRequested = remember(baseUrl, userId) { mutableStateOf(false) }
    val pending = pendingResult.getOrNull()
    // Both dialog callbacks clear the flag, and the second one also opens the task whose id it
    // receives.
    if (reviewRequested.value && pending != null) {
        PendingCloudSubmissionDialog(
            pending, baseUrl, userId,
            { reviewRequested.value = false },
            { id -> reviewRequested.value = false; onTask(id) }
        )
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        DetailTopBar("云端生成记录", onBack)
        if (pending != null) OutlinedButton({ reviewRequested.value = true }) {
            cloudGenerationText("处理待同步生成请求")
        }
        if (pendingResult.isFailure) Text("本机原请求记录暂不可读取，请保留应用数据并联系管理员。", color = coral)
        TextButton(onClick = rows::refresh, enabled = !rows.busy) {
            cloudGenerationText("刷新列表")
        }
        if (rows.error.isNotBlank()) { Text(rows.error, color = coral); TextButton(rows::retry, enabled = !rows.busy) {
            cloudGenerationText("重试")
        } }
        // The empty message needs a finished load with no error and no request in flight, so it
        // does not show before the first page arrives.
        if (rows.hasLoaded && rows.rows.isEmpty() && !rows.busy && rows.error.isBlank()) Text("暂无生成记录", color = mutedWhite)
        rows.rows.forEach { task ->
            key(task.getString("id")) {
                // A missing or malformed parameters_json becomes an empty object, so one bad row
                // cannot break the list.
                val params = runCatching { JSONObject(task.optString("parameters_json", "{}")) }.getOrDefault(JSONObject())
                OutlinedButton({ onTask(task.getString("id")) }, Modifier.fillMaxWidth()) {
                    CloudHistoryRowContent(task, params, modelNames)
                }
            }
        }
        ServerLoadMore(rows)
    }
}

/**
 * Any state not listed is shown as its raw string.
 */
fun cloudTaskState(state: String) = when (state) { "QUEUED" -> "排队中"; "RUNNING" -> "生成 / 核对 / 转存中"; "SUCCEEDED" -> "已完成"; "FAILED" -> "生成失败"; "CANCELLED" -> "已取消"; else -> state }
