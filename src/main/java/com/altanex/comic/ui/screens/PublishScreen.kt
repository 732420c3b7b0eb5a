/*
 * Collects a title and description for one of the user's own workspace assets, publishes it either
 * through the server session or into the local workspace, and reports the outcome through
 * callbacks. PublishScreen reads the session's origin, account and cache epoch and keys
 * PublishForm on them, so the form's state always belongs to one owner snapshot. PublishForm
 * checks that snapshot again with currentPublishOwner at four points: before submitting, after the
 * network call, before delivering a result and when a gallery pick returns. Work that outlived its
 * owner is dropped. PublishCompletionBanner is a separate confirmation row that dismisses itself.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerPreviewIdentity
import com.altanex.comic.data.ServerSession
import com.altanex.comic.media.GalleryMediaRepository
import com.altanex.comic.media.GalleryPickerConfig
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.PUBLISH_DESCRIPTION_LIMIT
import com.altanex.comic.model.PUBLISH_TITLE_LIMIT
import com.altanex.comic.model.takePublicationText
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.components.rememberNativeVideoAspectRatio
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Resolves the current server identity and hosts a PublishForm scoped to it.
 */
@Composable
fun PublishScreen(
    onBack: () -> Unit,
    onPublished: (Int) -> Unit,
    assetId: Int? = null,
    onServerPublished: (String) -> Unit = {},
    onPublicationAsset: (Int) -> Unit = {},
) {
    val context = LocalContext.current
    val serverSession = ServerSession.get(context)
    val serverOrigin = serverSession.baseUrl
    val serverUserId = serverSession.profile?.optString("id")
    val readCacheEpoch = serverSession.readCacheEpoch
    // The identity is looked up only when a profile id exists, and a failing previewIdentity call
    // gives null instead of throwing. It is recomputed only when the origin, user or epoch
    // changes.
    val identity = remember(serverOrigin, serverUserId, readCacheEpoch) {
        serverUserId?.let { runCatching { serverSession.previewIdentity() }.getOrNull() }
    }
    // A new server, account partition, cache epoch or asset starts a fresh form.
    key(serverOrigin, identity?.diskPartition, readCacheEpoch, assetId) {
        PublishForm(serverSession, identity, serverOrigin, readCacheEpoch, onBack, onPublished, assetId, onServerPublished, onPublicationAsset)
    }
}

/**
 * Holds the whole draft. Every parameter is the snapshot taken by PublishScreen, which
 * currentPublishOwner later compares against the live session.
 */
@Composable
private fun PublishForm(
    serverSession: ServerSession,
    identity: ServerPreviewIdentity?,
    serverOrigin: String,
    readCacheEpoch: Long,
    onBack: () -> Unit,
    onPublished: (Int) -> Unit,
    assetId: Int?,
    onServerPublished: (String) -> Unit,
    onPublicationAsset: (Int) -> Unit,
) {
    val context = LocalContext.current
    val workspace = remember { LocalWorkspace.get(context) }
    val scope = rememberCoroutineScope()
    val publishing = remember { mutableStateOf(false) }
    // The chosen asset can be replaced from the gallery, so it is kept apart from the assetId
    // argument and reset when that argument changes.
    val selectedAssetId = rememberSaveable(assetId) { mutableStateOf(assetId) }
    // This is resolved again on every recomposition, so an asset that is deleted or no longer
    // owned becomes null and disables the button.
    val asset = workspace.assets.firstOrNull { it.id == selectedAssetId.value && it.mine && !it.deleted }
    // Videos may be picked only when the screen was opened with an owned, undeleted video. For
    // example, opening with an image asset or with no asset keeps the picker to images only.
    val canAttachVideo = rememberSaveable(assetId) { workspace.assets.any { it.id == assetId && it.mine && !it.deleted && it.video } }
    // The fields are seeded from the first asset's text through takePublicationText with limits 30
    // and 800. Picking another asset later does not reseed them.
    val title = rememberSaveable(assetId) { mutableStateOf(takePublicationText(asset?.title ?: "", PUBLISH_TITLE_LIMIT)) }
    val description = rememberSaveable(assetId) { mutableStateOf(takePublicationText(asset?.description ?: "", PUBLISH_DESCRIPTION_LIMIT)) }
    val aiGeneratedDeclared = rememberSaveable { mutableStateOf(false) }
    val galleryVisible = rememberSaveable { mutableStateOf(false) }
    val localPreviewVisible = rememberSaveable { mutableStateOf(false) }
    // This is keyed on the selected asset, so choosing a different asset collapses the preview
    // again.
    val previewExpanded = rememberSaveable(selectedAssetId.value) { mutableStateOf(false) }
    val warning = rememberSaveable { mutableStateOf("") }
    // After a successful publish, result holds "cloud:<id>" or "local:<assetId>". It and
    // resultDelivered are saveable, so a recreated screen neither resubmits nor delivers the
    // callbacks twice.
    val result = rememberSaveable(assetId) { mutableStateOf("") }
    val resultAssetId = rememberSaveable(assetId) { mutableStateOf<Int?>(null) }
    val resultDelivered = rememberSaveable(assetId) { mutableStateOf(false) }
    val canPublish = serverSession.enabled
    // Once a result exists, the form stays locked, because nothing in this form clears result
    // again.
    val canSubmit = !publishing.value && result.value.isBlank()
    // Videos use their measured ratio and images use assetAspectRatio. A missing asset or an
    // unknown video ratio falls back to a square 1f.
    val aspectRatio = asset?.let { if (it.video) rememberNativeVideoAspectRatio(it) ?: 1f else assetAspectRatio(it) } ?: 1f

    // True only while the live session still matches the captured origin, cache epoch and, if one
    // was captured, identity. With a null identity, only origin and epoch are compared.
    fun currentPublishOwner(): Boolean = serverOrigin == serverSession.baseUrl &&
        readCacheEpoch == serverSession.readCacheEpoch &&
        (identity == null || serverSession.currentPreviewIdentity(identity))

    // Called from the publish button, or from the confirm action of the local preview dialog.
    fun submit() {
        // Stops double taps, a finished draft and a stale session before any work is done.
        if (publishing.value || result.value.isNotBlank() || !currentPublishOwner()) return
        // The asset is looked up again instead of reusing asset, since the list may have changed
        // between the last composition and the tap.
        val target = workspace.assets.firstOrNull {
            it.id == selectedAssetId.value && it.mine && !it.deleted
        } ?: return
        localPreviewVisible.value = false
        val titleText = title.value.trim()
        val bodyText = description.value.trim()
        // A non-blank origin means a server publish, which needs a signed-in identity. Otherwise
        // the workspace publishes synchronously, inside this call.
        if (serverOrigin.isNotBlank()) {
            // Without an identity, a login prompt is shown and the form is never marked as
            // publishing.
            val publishIdentity = identity ?: run {
                warning.value = "请先登录账号"
                return
            }
            publishing.value = true
            scope.launch {
                try {
                    val created = serverSession.publish(
                        context,
                        target,
                        titleText,
                        bodyText,
                        publishIdentity,
                    )
                    // The request may finish after the user switched account, server or epoch. In
                    // that case the result is thrown away instead of being written into a form
                    // that belongs to someone else.
                    if (currentPublishOwner()) {
                        val createdId = created.getString("id")
                        resultAssetId.value = target.id
                        result.value = "cloud:$createdId"
                    }
                } catch (error: CancellationException) {
                    // Rethrown so that cancellation, such as the form leaving composition, ends
                    // the coroutine instead of showing up as a warning.
                    throw error
                } catch (error: Exception) {
                    // A failure is shown only to the same owner. The error's own message is used,
                    // with a fixed text when it has none.
                    if (currentPublishOwner()) {
                        warning.value = error.message
                            ?: "提交失败，请重试；同一发布不会重复创建"
                    }
                } finally {
                    // Always cleared, so a failed or stale request enables the button again.
                    publishing.value = false
                }
            }
        } else {
            // Local publishing reports through the same result string, so the delivery step below
            // treats both paths alike.
            try {
                workspace.publish(
                    target.id,
                    titleText,
                    bodyText,
                )
                resultAssetId.value = target.id
                result.value = "local:${target.id}"
            } catch (error: Exception) {
                warning.value = error.message ?: "作品已变更，请重新选择后发布"
            }
        }
    }

    // Runs whenever result changes, including its first blank value, which the condition ignores.
    LaunchedEffect(result.value) {
        if (
            result.value.isNotBlank() &&
            !resultDelivered.value &&
            currentPublishOwner()
        ) {
            // Set before calling out, so a recomposition caused by the callbacks cannot deliver a
            // second time.
            resultDelivered.value = true
            resultAssetId.value?.let(onPublicationAsset)
            // For example, "cloud:abc" passes "abc" to onServerPublished, while "local:7" is
            // parsed to 7 for onPublished. onPublicationAsset receives the asset id first when one
            // was recorded.
            if (result.value.startsWith("cloud:")) {
                onServerPublished(result.value.removePrefix("cloud:"))
            } else {
                onPublished(result.value.removePrefix("local:").toInt())
            }
        }
    }

    Column(Modifier.fillMaxSize().imePadding().testTag("publish-screen"), verticalArrangement = Arrangement.Top) {
        DetailTopBar("发布作品", onBack)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            item {
                PublishAssetSection(
                    asset = asset,
                    enabled = canSubmit,
                    onOpenAlbum = { galleryVisible.value = true },
                    fallbackAspectRatio = aspectRatio,
                    previewExpanded = previewExpanded,
                    description = description,
                    title = title,
                )
            }
            if (asset?.generated == true) item { GeneratedAssetNotice(asset = asset, declared = aiGeneratedDeclared) }
        }

        Column(
            Modifier.fillMaxWidth().background(Color.Black).padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The button needs both a resolved asset and an idle, unfinished form.
            val enabled = asset != null && canSubmit
            val label = if (publishing.value) "上传 / 审核中…" else "公开发布"
            val note = if (canPublish) "作品审核通过后公开展示" else "仅保存本机，不会上传公开"
            Text(note, color = mutedWhite, fontSize = 13.sp, lineHeight = 19.5.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            ProActionButton(
                label,
                {
                    // With the server disabled, the user first confirms a local save in a dialog,
                    // and its confirm action calls submit.
                    if (!serverSession.enabled) localPreviewVisible.value = true
                    else submit()
                },
                Modifier.heightIn(min = 40.dp),
                enabled,
                socialSendIcon,
            )
        }
    }

    if (galleryVisible.value) {
        // Exactly one item may be picked. Videos of any length are allowed only when
        // canAttachVideo holds.
        val config = GalleryPickerConfig(maxImages = 1, maxVideos = 1, maxTotal = 1, minVideoDurationMs = 0L, maxVideoDurationMs = Long.MAX_VALUE, allowVideos = canAttachVideo)
        // History assets are offered in the picker so earlier work can be reused.
        val historyItems = workspace.historyAssets.map { asset -> asset.toGalleryMedia() }
        GalleryPickerScreen(
            config,
            { galleryVisible.value = false },
            { selections ->
                val selected = selections.firstOrNull()
                // A pick that arrives after the owner changed, or while publishing or after
                // finishing, is thrown away. Its fresh import is discarded so nothing is left
                // behind.
                if (!currentPublishOwner() || publishing.value || result.value.isNotBlank()) {
                    GalleryMediaRepository(context).discardFreshImport(selections)
                    galleryVisible.value = false
                } else {
                    // An empty selection just closes the picker. A history pick counts only if it
                    // still matches an owned, generated, undeleted asset with the same id and uri.
                    selected?.let { selection ->
                        val historyAsset = workspace.historyAssets.firstOrNull { asset ->
                            asset.id.toString() == selection.source.sourceId && asset.mine && asset.generated && !asset.deleted && asset.uri == selection.source.uri.toString()
                        }
                        // A history source with no matching asset keeps the current selection and
                        // shows a warning instead.
                        if (selection.source.sourceId != null && historyAsset == null) {
                            warning.value =
                                "该历史作品已变更或不可用，请重新选择；当前发布草稿已保留"
                        } else {
                            // Picks that are not from history are added to the workspace as new
                            // media, and the new asset becomes the selection.
                            val importedAssetId = historyAsset?.id
                                ?: workspace.addMedia(selection.uri.toString(), selection.source.video).id
                            selectedAssetId.value = importedAssetId
                        }
                        // Runs for every history-sourced pick, matched or not, and is given the
                        // current asset list.
                        if (selection.source.sourceId != null) releaseUnusedGalleryHistoryCopy(context, selection, workspace.assets)
                    }
                    galleryVisible.value = false
                }
            },
            historyItems,
        )
    }
    // The dialog is shown only while the server is disabled, even if the flag was set earlier.
    if (localPreviewVisible.value && !serverSession.enabled) LanhuConfirmDialog("保存本地发布预览", { localPreviewVisible.value = false }, { submit() }, "保存预览", null, "保存到本机社区与个人主页。不会上传网络，也不会发放真实奖励。")
    // Any non-empty warning opens a dialog, and dismissing it clears the text.
    if (warning.value.isNotBlank()) AlertDialog(onDismissRequest = { warning.value = "" }, confirmButton = { TextButton(onClick = { warning.value = "" }) { dismissButtonLabel() } }, title = { warningDialogTitle() }, text = { Text(warning.value) })
}

/**
 * Shown after publishing. The cloud flag chooses between review-pending and local-preview wording.
 */
@Composable
fun PublishCompletionBanner(
    asset: LocalAsset?,
    cloud: Boolean,
    onDismiss: () -> Unit,
) {
    // The timer below is keyed on Unit and never restarts, so the latest onDismiss is read through
    // this holder when the timer fires.
    val currentDismiss by rememberUpdatedState(onDismiss)
    val accessibilityManager = LocalAccessibilityManager.current
    // The base is 3000 ms, passed with icons, text and controls all flagged. Without an
    // accessibility manager, the 3000 ms is used unchanged.
    LaunchedEffect(Unit) {
        // Accessibility settings may extend how long the banner stays visible.
        val dismissTimeout = accessibilityManager
            ?.calculateRecommendedTimeoutMillis(3_000L, true, true, true)
            ?: 3_000L
        delay(dismissTimeout)
        currentDismiss()
    }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 70.dp)
            .background(Color(0xFF282832))
            .testTag("publish-completion")
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no asset, the thumbnail is left out and the text column takes the full width.
        if (asset != null) AssetPreview(
            asset,
            Modifier
                .size(50.dp)
                .clip(RoundedCornerShape(5.dp))
                .testTag("publish-completion-media-${asset.id}"),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            val title = if (cloud) "提交成功，请等待审核" else "本地发布预览已保存"
            val body = if (cloud) "审核通过后公开，不承诺分成" else "仅保存本机，未联网、无奖励"
            Text(title, color = paperWhite, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp)
            Text(body, color = mutedWhite, fontSize = 14.sp, fontWeight = FontWeight(350), lineHeight = 21.sp)
        }
        // Dismisses at once. If that removes the banner, the pending timer is cancelled along with
        // it.
        IconButton(onClick = { currentDismiss() }, Modifier.size(24.dp)) {
            publishCompletionCloseIcon()
        }
    }
}
