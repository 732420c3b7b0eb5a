/*
 * Shows a full-screen dialog that turns a GenerationSpec into a cloud generation task. It checks
 * the spec against the server's model capabilities, uploads local references, and waits for
 * moderation of the ones not stored privately. It then fetches a price quote and submits the task
 * once the quoted cost matches the shown estimate or the user confirms it. The request body, the
 * uploaded ids and the attempted flag are saveable state, so a recreated dialog resumes uploads
 * and resends the same body. Every network step sits between identity checks that stop the run if
 * the signed-in credential changes, and each submission is held in PendingSubmissionStore until a
 * valid receipt arrives.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.altanex.comic.data.PendingSubmissionStore
import com.altanex.comic.data.ServerHttpException
import com.altanex.comic.data.ServerSession
import com.altanex.comic.data.generationCanRequote
import com.altanex.comic.model.CreationRules
import com.altanex.comic.model.GenerationPricePolicy
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.ImageModelCapability
import com.altanex.comic.model.SeedanceReferenceContract
import com.altanex.comic.model.VideoModelCapability
import com.altanex.comic.model.hasVideoMembership
import com.altanex.comic.model.imageGenerationBody
import com.altanex.comic.model.premiumVideoQualities
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * displayedEstimate is the cost the user already saw; the quote is compared with it to decide
 * whether an extra confirmation is needed. onSubmitted receives a task id only after it passes the
 * receipt format check.
 */
@Composable
internal fun CloudSubmitDialog(
    spec: GenerationSpec,
    server: ServerSession,
    selectedImageModel: ImageModelCapability?,
    originalConfirmed: Boolean,
    onOriginalConfirmedChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onSubmitted: (String) -> Unit,
    displayedEstimate: Long?,
) {
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set for the whole coroutine run so a second press cannot start a parallel run; the finally
    // block always clears it.
    var busy by remember { mutableStateOf(false) }
    // Holds the last server quote; null means a quote is still needed, and a rejected submission
    // that may be quoted again sets it back to null.
    var quote by remember { mutableStateOf<JSONObject?>(null) }
    var confirmQuotedPrice by remember { mutableStateOf(false) }
    // Blank until the first run builds the request body; after that every run reuses this text
    // instead of rebuilding it or uploading again.
    var bodyText by rememberSaveable { mutableStateOf("") }
    // JSON array of ids uploaded so far, in the order of spec.references; its length is where
    // uploading resumes, so if 2 of 3 uploads finished before a failure, the next run starts at
    // index 2.
    var uploadedRefs by rememberSaveable { mutableStateOf("[]") }
    var progress by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var key by rememberSaveable { mutableStateOf(java.util.UUID.randomUUID().toString()) }
    // Ids uploaded through the private path; they are skipped during moderation waits.
    var privateRefIds by rememberSaveable { mutableStateOf("[]") }
    // Becomes true once the body is journaled and posted; later runs then skip validation, quoting
    // and the price gate and resend the stored body.
    var attempted by rememberSaveable { mutableStateOf(false) }
    // Null when the server no longer lists this id and provider pair; building a video body then
    // fails in checkNotNull.
    val selectedModel = VideoModelCapability.read(server.capabilities)
        .firstOrNull { it.id == spec.model && it.provider == spec.provider }
    // Image requests always use the private upload path; video requests use it only when the model
    // declares a private reference store.
    val privateVideoReferences = !spec.mode.isVideo() ||
        selectedModel?.privateReferenceStore == true
    val privateVideoPreview = spec.mode.isVideo() &&
        selectedModel?.privateVideoPreview == true
    // Keeps its trailing slash because it is spliced directly before "quote" and "tasks" in the
    // endpoint paths.
    val providerPath = if (spec.mode.isVideo()) "videos/" else "images/"
    val journal = remember { PendingSubmissionStore(context.applicationContext) }
    // The generate closure keeps the identity read during that composition, so checkAccount can
    // detect a credential change while its coroutine runs.
    val identity = server.credentialIdentity
    val origin = server.baseUrl
    val account = server.profile?.optString("id").orEmpty()

    // Throws CancellationException, which the catch below rethrows, so the run ends without an
    // error text or a re-quote reset; finally still clears busy and progress.
    fun checkAccount(actual: ServerSession, expected: String) {
        if (actual.credentialIdentity != expected) throw CancellationException("登录环境已切换，请重新提交")
    }

    // Clears the price confirmation so a new quote must be confirmed again.
    fun clearQuoteConfirmation() {
        confirmQuotedPrice = false
    }

    // Checks the request, uploads the references, fetches a quote and submits the task.
    fun generate(confirmQuotedPrice: Boolean) {
        if (busy) return
        busy = true
        error = ""
        scope.launch {
            // Snapshot taken before this run can set attempted, so the re-quote decision after a
            // failure depends on the state at the start of the run.
            val wasAttempted = attempted
            // Turns true just before the tasks POST; only failures after that point can reset the
            // request to its unquoted form.
            var submitting = false
            try {
                checkAccount(server, identity)
                // Video mode must use one fixed provider and image mode another; any other
                // provider is refused before any work starts.
                check(if (spec.mode.isVideo()) spec.provider == "SEEDANCE" else spec.provider == "SEEDREAM") {
                    "原生成通道已移除，请重新选择模型"
                }
                // Capability checks run only before the first submission; once attempted, the
                // stored body is resent as it stands.
                if (spec.mode.isVideo() && !attempted) {
                    val capability = checkNotNull(
                        VideoModelCapability.read(server.capabilities)
                            .firstOrNull { it.id == spec.model && it.provider == spec.provider },
                    ) { "当前模型已不可用，请重新选择" }
                    val hasReferences = spec.assetReferences.isNotEmpty() || spec.references.isNotEmpty()
                    // The allowed qualities depend on whether any reference, asset or local, is
                    // attached.
                    check(spec.quality in capability.qualitiesFor(spec.mode, hasReferences)) {
                        "当前模型或参考方式不支持所选清晰度"
                    }
                    check(spec.ratio in SeedanceReferenceContract.ratios(spec.mode, spec.assetReferences, capability)) {
                        "当前模型不支持所选比例"
                    }
                    val referenceError = SeedanceReferenceContract.error(
                        spec.mode,
                        spec.references.size,
                        spec.assetReferences,
                        capability,
                        spec.ratio,
                    )
                    if (referenceError != null) throw IllegalStateException(referenceError)
                    check(SeedanceReferenceContract.requestMode(spec.mode, spec.assetReferences) in capability.modes) {
                        "当前模型不支持所选生成模式"
                    }
                    // A count of 1 always passes; higher counts need both model support and, just
                    // below, a video membership.
                    check(spec.count == 1 || capability.acceptsCount(spec.count)) {
                        "当前视频模型不支持所选数量，请返回调整"
                    }
                    // Membership comes from the profile's tier; a missing profile passes null to
                    // hasVideoMembership.
                    val videoMember = hasVideoMembership(server.profile?.optString("tier"))
                    check(spec.count == 1 || videoMember) { "多条视频需要有效会员" }
                    check(spec.quality !in premiumVideoQualities || videoMember) { "此清晰度需要有效会员" }
                }
                if (!spec.mode.isVideo() && !attempted) {
                    // Prompt and style together may not exceed 2000 by CreationRules' measure.
                    check(CreationRules.cloudImagePromptLength(spec.prompt, spec.style) <= CreationRules.CLOUD_IMAGE_PROMPT_LIMIT) {
                        "描述和风格合计最多 2000 字，请缩短后再生成。"
                    }
                    // Fails with the default null-check message when no image model was chosen.
                    val capability = checkNotNull(selectedImageModel)
                    check(capability.acceptsCount(spec.count)) { "当前图片模型不支持所选数量，请返回调整" }
                    check(spec.ratio in capability.ratios) { "当前图片模型不支持所选比例" }
                    val referenceError = capability.arkReferenceError(
                        spec.mode,
                        spec.references.size,
                        spec.assetReferences,
                    )
                    if (referenceError != null) throw IllegalStateException(referenceError)
                    // The reference limit counts local references and asset references together.
                    check(capability.acceptsReferences(spec.mode, spec.references.size + spec.assetReferences.size)) {
                        "当前图片模型不支持所选参考图数量"
                    }
                }
                // The quote phase runs when no quote is held and nothing has been submitted; after
                // a re-quote reset it runs again on the kept body.
                if (quote == null && !attempted) {
                    if (bodyText.isBlank()) {
                        // Uploads continue after the references already stored in uploadedRefs.
                        val refs = JSONArray(uploadedRefs)
                        for (index in refs.length() until spec.references.size) {
                            progress = "正在上传素材 ${index + 1}/${spec.references.size}…"
                            checkAccount(server, identity)
                            val reference = spec.references[index]
                            // The id returned here is what the body carries, not the local
                            // reference.
                            val id = if (privateVideoReferences) {
                                server.uploadVideoReference(context, reference)
                            } else {
                                server.uploadReference(context, reference)
                            }
                            // Private ids are saved before refs so both arrays stay in step after
                            // each upload.
                            if (privateVideoReferences) {
                                privateRefIds = JSONArray(privateRefIds).put(id).toString()
                            }
                            refs.put(id)
                            // Written after every single upload, so a failure midway loses none of
                            // the finished uploads.
                            uploadedRefs = refs.toString()
                        }
                        val body = if (spec.mode.isVideo()) {
                            SeedanceReferenceContract.requestBody(spec, refs, key, checkNotNull(selectedModel))
                        } else {
                            spec.json().put("references", refs).put("requestKey", key)
                        }
                        if (privateVideoPreview) body.put("privatePreview", true)
                        // A batch body carries batchVersion 1, which the quote must echo back for
                        // the consistency check below.
                        if (spec.count > 1) body.put("batchVersion", 1)
                        // Any cost from the spec is dropped so the price comes only from the
                        // server quote.
                        body.remove("cost")
                        body.put("assetReferences", JSONArray(spec.assetReferences.map { it.json() }))
                        bodyText = (if (spec.mode.isVideo()) body else imageGenerationBody(body)).toString()
                    }
                    // Privately stored references skip the moderation wait.
                    val references = JSONObject(bodyText).getJSONArray("references")
                    val privateIds = JSONArray(privateRefIds).let { ids ->
                        (0 until ids.length()).map { ids.getString(it) }
                    }.toSet()
                    for (index in 0 until references.length()) {
                        val reference = references.getString(index)
                        if (reference !in privateIds) {
                            progress = "正在核验素材 ${index + 1}/${references.length()}…"
                            checkAccount(server, identity)
                            server.awaitMediaModeration(reference)
                        }
                    }
                    checkAccount(server, identity)
                    progress = "正在核对本次算力…"
                    val quoted = JSONObject(
                        server.request("/api/client/${providerPath}quote", "POST", JSONObject(bodyText)),
                    )
                    checkAccount(server, identity)
                    // A cost that quotedInteger cannot read as an integer stops the run before
                    // anything is stored.
                    val cost = checkNotNull(GenerationPricePolicy.quotedInteger(quoted.opt("cost"))) {
                        "本次报价无效，请稍后重试"
                    }
                    // For a batch, the quote must echo batchVersion 1 and the chosen count, and
                    // cost must equal unitCost times count; for example, count 3 with unitCost 40
                    // requires cost 120.
                    if (spec.count > 1) {
                        val unitCost = GenerationPricePolicy.quotedInteger(quoted.opt("unitCost"))
                        val batchVersion = GenerationPricePolicy.quotedInteger(quoted.opt("batchVersion"))
                        val count = GenerationPricePolicy.quotedInteger(quoted.opt("count"))
                        val consistent = batchVersion == 1L &&
                            count == spec.count.toLong() &&
                            unitCost != null &&
                            cost == unitCost * spec.count
                        check(consistent) {
                            if (spec.mode.isVideo()) {
                                "多视频报价与所选数量不一致，请返回重新核对"
                            } else {
                                "多图报价与所选数量不一致，请返回重新核对"
                            }
                        }
                    }
                    // Stored before the estimate comparison so the dialog shows the quoted cost
                    // even when the run stops here.
                    quote = quoted
                    // On a mismatch or a missing estimate, the run stops with a notice; the user
                    // must tick the confirmation and press again.
                    if (!GenerationPricePolicy.matchesConfirmedEstimate(displayedEstimate, cost)) {
                        error = if (displayedEstimate == null) {
                            "本次算力已核对，请确认后开始生成。"
                        } else {
                            "最新报价与预估不同，请确认本次所需算力。"
                        }
                        return@launch
                    }
                }
                // On a later press, an unconfirmed quote that differs from the estimate stops the
                // run silently.
                if (!attempted && !confirmQuotedPrice) {
                    if (!GenerationPricePolicy.matchesConfirmedEstimate(displayedEstimate, quote!!.getLong("cost"))) {
                        return@launch
                    }
                }
                progress = if (attempted) "正在核对原请求…" else "正在提交生成…"
                checkAccount(server, identity)
                val body = JSONObject(bodyText)
                // quotedCost and agreed are added once and saved in bodyText, so every retry sends
                // exactly the same body.
                if (!attempted) {
                    bodyText = body.put("quotedCost", quote!!.getLong("cost")).put("agreed", true).toString()
                }
                // Journaled before the POST, and attempted is set alongside, so a submission
                // interrupted mid-request is still on record and is never re-quoted.
                journal.retain("generation", origin, account, bodyText)
                attempted = true
                submitting = true
                val receipt = JSONObject(
                    server.request("/api/client/${providerPath}tasks", "POST", JSONObject(bodyText)),
                )
                checkAccount(server, identity)
                val taskId = receipt.getString("id")
                // The id must be 1 to 36 letters, digits or hyphens; otherwise the run fails and
                // the journal entry stays retained.
                check(Regex("[A-Za-z0-9-]{1,36}").matches(taskId)) { "任务回执异常，请核对原请求" }
                // The journal entry is completed only after a receipt with a valid id.
                journal.complete("generation", origin, account, bodyText)
                onSubmitted(taskId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A rejected submission that may be quoted again resets the request to its unquoted form.
                if (submitting && e is ServerHttpException && generationCanRequote(e.status, wasAttempted)) {
                    try {
                        // The journal entry is closed and the confirmation fields are removed, but
                        // the uploaded references stay in the body, so the next press re-quotes
                        // without uploading again.
                        journal.complete("generation", origin, account, bodyText)
                        attempted = false
                        quote = null
                        clearQuoteConfirmation()
                        val body = JSONObject(bodyText)
                        body.remove("quotedCost")
                        body.remove("agreed")
                        bodyText = body.toString()
                    } catch (cleanup: Exception) {
                        // If the reset itself fails, its message replaces the original error.
                        error = cleanup.message ?: ""
                        return@launch
                    }
                }
                // Exceptions without a message fall back to the generic retry text.
                error = e.message ?: "请重试原请求或查看生成记录"
            } finally {
                busy = false
                progress = ""
            }
        }
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(Modifier.fillMaxWidth(0.96f).fillMaxHeight(0.94f), shape = RoundedCornerShape(8.dp)) {
            Column {
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (spec.mode.isVideo()) "提交视频" else "提交生成", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    IconButton(onClick = onDismiss) { Icon(Icons.Rounded.Close, "关闭") }
                }
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The authorization checkbox shows only for images and disappears once ticked,
                    // so it cannot be unticked here.
                    if (!spec.mode.isVideo() && !originalConfirmed) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(originalConfirmed, onOriginalConfirmedChange)
                            Text("我已有原图授权", style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    val q = quote
                    if (q != null) {
                        Text("待确认算力 ${q.optLong("cost")}", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                        // The confirmation checkbox appears only when the quoted cost differs from
                        // the shown estimate.
                        if (
                            !GenerationPricePolicy.matchesConfirmedEstimate(
                                displayedEstimate,
                                q.optLong("cost"),
                            )
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(confirmQuotedPrice, { confirmQuotedPrice = it })
                                Text("本次所需算力已与结算报价一致", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    if (progress.isNotBlank()) Text(progress, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                }
                Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Pressing cancel does nothing while a run is in progress.
                    OutlinedButton(onClick = { if (!busy) onDismiss() }, Modifier.weight(1f)) { Text("取消") }
                    // Enabled only when idle, when the authorization is confirmed for image
                    // requests, and when no quote is pending, a request was already submitted, or
                    // the quote matches or is confirmed.
                    Button(onClick = { generate(confirmQuotedPrice) }, Modifier.weight(1f), enabled = !busy && (spec.mode.isVideo() || originalConfirmed) && (attempted || quote == null || (confirmQuotedPrice || GenerationPricePolicy.matchesConfirmedEstimate(displayedEstimate, quote!!.optLong("cost")))), shape = RoundedCornerShape(8.dp)) {
                        if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("提交生成")
                    }
                }
            }
        }
    }
}
