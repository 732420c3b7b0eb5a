/*
 * Shows a dialog that guards a cloud generation request with a series of checks. Each failed check
 * ends the composition early with an explanatory AlertDialog: the session must match the one saved
 * for this spec, the local pending-submission journal must be readable and hold no entry, and the
 * server capabilities must list the chosen provider and model. Past those checks, per-request
 * state keyed on a signature of session and spec is handed to generate, which runs once
 * automatically and again from the action button.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.PendingSubmissionStore
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.ImageModelCapability
import com.altanex.comic.model.VideoModelCapability
import com.altanex.comic.model.generationProviderPath
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.mutedWhite
import org.json.JSONObject
import java.util.UUID

// Submit dialog: checks the session, the pending submission journal and the
// selected model before quoting and submitting a cloud generation request.
@Composable
fun CloudSubmitDialog(
    spec: GenerationSpec,
    onDismiss: () -> Unit,
    onSubmitted: (String) -> Unit
) {
    val context = LocalContext.current
    val server = ServerSession.get(context)

    val scope = rememberCoroutineScope()
    // Joins base URL, profile id (empty when there is no profile) and read-cache epoch, so a
    // change in any of the three counts as a different session.
    val session = server.baseUrl + "|" + server.profile?.optString("id").orEmpty() + "|" + server.readCacheEpoch
    // The session captured when the dialog was first shown for this spec.
    val rememberedSession = rememberSaveable(spec.json().toString()) { session }
    // The saved value is keyed by the spec JSON, so after recreation it still holds the old
    // session; an account, server or epoch change since then shows this dialog instead of
    // continuing.
    if (rememberedSession != session) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
            title = { Text("登录状态已变化") },
            text = { Text("账号或服务器切换后，原生成请求已取消以避免误提交。请重新进入创作页发起。") }
        )
        return
    }
    val journal = remember { PendingSubmissionStore(context) }
    // Keyed on session, so the journal is read again only when the session changes; runCatching
    // turns a throwing load into a failure that the next check reports.
    val journalRead = remember(session) { runCatching { journal.load("generation", server.baseUrl, server.profile?.optString("id").orEmpty()) } }
    if (journalRead.isFailure) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
            title = { Text("无法读取提交日志") },
            text = { Text("本机提交日志暂不可读。为避免重复提交或丢失待核对请求，原生成请求已取消。") }
        )
        return
    }
    val pending = journalRead.getOrNull()
    // A leftover journal entry takes priority, and the dialog hands it to
    // PendingCloudSubmissionDialog instead of starting a new request.
    if (pending != null) {
        PendingCloudSubmissionDialog(pending, server.baseUrl, server.profile?.optString("id").orEmpty(), onDismiss, onSubmitted)
        return
    }
    // All per-request state below is keyed on this string, so changing either the session or any
    // field of the spec starts with fresh state.
    val requestSignature = "$session|${spec.json()}"
    val provider = generationProviderPath(spec.provider)
    val capabilities = server.capabilities.optJSONObject("generation")
    // These flags are true only for video modes and only when the capability value is the boolean
    // true; a missing key or any other value gives false.
    val privateVideoReferences = spec.mode.isVideo() && capabilities?.opt("privateVideoReferences") == true
    val privateVideoPreview = spec.mode.isVideo() && capabilities?.opt("privateVideoPreview") == true
    val videoModel = VideoModelCapability.read(server.capabilities).firstOrNull { it.provider == spec.provider && it.id == spec.model }
    val selectedImageModel = ImageModelCapability.read(server.capabilities).firstOrNull { it.provider == spec.provider && it.id == spec.model && spec.mode in it.modes }
    // Video modes need a matching video model, and other modes need an image model whose modes
    // include spec.mode.
    if (provider == null || if (spec.mode.isVideo()) videoModel == null else selectedImageModel == null) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
            title = { Text("模型不可用") },
            text = { Text(if (provider == null) "原生成通道已移除。请返回创作页选择可用模型。" else "当前模型尚未启用或已不可用，请返回重新选择可用模型。") }
        )
        return
    }
    // The estimate is kept only when cost is positive and every reference is Image or Audio. For
    // example, cost 0 or any other reference type gives null, while an empty reference list passes
    // the check.
    val displayedEstimate = spec.cost.toLong().takeIf {
        it > 0L && spec.assetReferences.all { asset -> asset.type in listOf("Image", "Audio") }
    }

    // Saveable, so a retry after recreation sends the same idempotency key and the same uploaded
    // and copied reference lists.
    val idempotencyKey = rememberSaveable(requestSignature) { mutableStateOf(UUID.randomUUID().toString()) }
    val bodyText = rememberSaveable(requestSignature) { mutableStateOf("") }
    // Quote, busy, error and progress use plain remember, so they reset on recreation while the
    // saveable values above persist.
    val quote = remember(requestSignature) { mutableStateOf<JSONObject?>(null) }
    val busy = remember(requestSignature) { mutableStateOf(false) }
    val error = remember(requestSignature) { mutableStateOf("") }
    val progress = remember(requestSignature) { mutableStateOf("") }
    val ambiguousDispatch = rememberSaveable(requestSignature) { mutableStateOf(false) }
    val requestAttempted = rememberSaveable(requestSignature) { mutableStateOf(false) }
    val uploadedRefs = rememberSaveable(requestSignature) { mutableStateOf("[]") }
    val copiedPrivateRefIds = rememberSaveable(requestSignature) { mutableStateOf("[]") }
    val requestIdentity = session
    // requestAttempted is saveable, so the automatic call runs at most once per signature, even
    // across recreation.
    LaunchedEffect(requestSignature) {
        if (!requestAttempted.value) {
            requestAttempted.value = true
            generate(
                scope, busy, error, spec, server, selectedImageModel, privateVideoReferences, context, videoModel, privateVideoPreview, provider,
                displayedEstimate, journal, server.baseUrl, server.profile?.optString("id").orEmpty(), onSubmitted,
                ambiguousDispatch, requestIdentity, quote, bodyText, uploadedRefs, progress, copiedPrivateRefIds, idempotencyKey
            )
        }
    }

    val q = quote.value
    val totalCost = q?.optLong("cost")
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        if (error.value.isNotBlank()) Text(error.value, color = coral, fontSize = 12.sp)
        if (ambiguousDispatch.value) Text("原请求已保留，重试将核对同一请求。", color = mutedWhite, fontSize = 11.sp)
        // The label prefers progress while busy, then the recheck wording after an ambiguous
        // dispatch, then the quoted cost, and otherwise a fallback. The click also passes whether
        // a quote is already held.
        ProActionButton(
            text = if (busy.value) progress.value.ifBlank { "正在准备生成…" } else if (ambiguousDispatch.value) "核对原请求" else totalCost?.let { "确认 ${it} 算力并生成" } ?: "重新核对并生成",
            onClick = {
                requestAttempted.value = true
                generate(
                    scope, busy, error, spec, server, selectedImageModel, privateVideoReferences, context, videoModel, privateVideoPreview, provider,
                    displayedEstimate, journal, server.baseUrl, server.profile?.optString("id").orEmpty(), onSubmitted,
                    ambiguousDispatch, requestIdentity, quote, bodyText, uploadedRefs, progress, copiedPrivateRefIds, idempotencyKey,
                    quote.value != null
                )
            },
            enabled = !busy.value
        )
        // Cancel is hidden while a request is in flight.
        if (!busy.value) TextButton(onClick = onDismiss) { Text("取消") }
    }
}
