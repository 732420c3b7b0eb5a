/*
 * Shows one cloud media item (image or video) on a full page with a back bar, a resizable preview,
 * an optional error line and a bottom action bar, and sends each user action back through the
 * given callbacks. The item's JSON supplies its id, MIME type, prompt and generation spec, and the
 * current server session keys all per-item state so that it resets when the server, profile or
 * cache epoch changes. Preview, play and detail state live here and are handed to
 * CloudMediaDetailContent together with setters. Fullscreen is shared: videos use
 * CreationFullscreenViewer or in-place fullscreen with a back handler, and images open in a
 * dialog.
 */
package com.altanex.comic.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import com.altanex.comic.data.AssetFavorites
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.components.rememberNativeVideoPlaybackState
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.DimWhite
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.PaperWhite
import org.json.JSONObject

@Composable
internal fun CloudMediaDetailScreen(
    row: JSONObject,
    busy: Boolean,
    error: String,
    onDismiss: () -> Unit,
    onFavorite: () -> Unit,
    onRecycle: () -> Unit,
    onSave: () -> Unit,
    isFavorite: Boolean = false,
    onShare: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
    onPublish: (() -> Unit)? = null,
    safetyReviewRequired: Boolean = false,
    onUse: (() -> Unit)? = null,
    onGenerate: (() -> Unit)? = null,
    onReuse: (() -> Unit)? = null,
) {
    // The library's actions: use publishes the saved copy, generate re-edits from the spec.
    val media = row
    val onPublish = onPublish ?: onUse
    val onEdit = onEdit ?: onGenerate
    // getString throws a JSONException when "id" is missing, so the item must always carry an id.
    val mediaId = media.getString("id")
    // optString returns an empty string when the key is absent, so an item with no MIME type is
    // treated as an image.
    val mimeType = media.optString("mime_type")
    val isVideo = mimeType.startsWith("video/")
    // This value drives only the star's label and tint, while the isFavorite parameter is used as
    // a state key and passed to child content.
    val favorite = AssetFavorites.isFavorite(media)
    val prompt = media.label("prompt")
    val context = LocalContext.current
    val session = ServerSession.get(context)
    val sessionBaseUrl = session.baseUrl
    val sessionProfileId = session.profile?.optString("id")
    val sessionEpoch = session.readCacheEpoch
    val lifecycleState = LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState().value
    // Images can play whenever the page is not busy, but videos also need the lifecycle to be
    // RESUMED, so backgrounding the app turns video playback off.
    val playbackEnabled = !busy && (!isVideo || lifecycleState.isAtLeast(Lifecycle.State.RESUMED))
    val modelNames = rememberModelNames(session.capabilities)
    val generationSpec = remember(media) { libraryMediaGenerationSpec(media) }
    val generationSummary = generationSpec?.let { spec ->
        libraryGenerationSummary(spec, modelNames)
    }.orEmpty()
    // Saveable, so the details toggle survives configuration changes, and keyed by mediaId so that
    // another item starts with details hidden.
    var showDetails by rememberSaveable(mediaId) { mutableStateOf(false) }
    // These four states reset when the item, server, profile or cache epoch
    // changes, so a stale play, fullscreen or measured ratio never carries over.
    var play by remember(mediaId, sessionBaseUrl, sessionProfileId, sessionEpoch) { mutableStateOf(false) }
    var fullscreen by remember(mediaId, sessionBaseUrl, sessionProfileId, sessionEpoch) { mutableStateOf(false) }
    var selectedVideo by remember(mediaId, sessionBaseUrl, sessionProfileId, sessionEpoch) { mutableStateOf<LocalAsset?>(null) }
    var mediaAspectRatio by remember(mediaId, sessionBaseUrl, sessionProfileId, sessionEpoch) { mutableStateOf<Float?>(null) }
    // The key block drops the remembered player state and builds a new one whenever the session
    // changes, in step with the states above.
    val playerState = key(sessionBaseUrl, sessionProfileId, sessionEpoch) {
        rememberNativeVideoPlaybackState(mediaId)
    }
    // A ratio such as "16:9" gives 16/9 ≈ 1.78, while "0:9", "abc:9" (only one number left after
    // parsing) or "16:9:1" give null.
    val declaredAspectRatio = generationSpec?.ratio
        ?.split(':')
        ?.mapNotNull { it.toFloatOrNull() }
        ?.takeIf { parts -> parts.size == 2 && parts[0] > 0f && parts[1] > 0f }
        ?.let { parts -> parts[0] / parts[1] }
    // The measured ratio wins over the declared one, and the fallback is 9:16 for video and square
    // for images; a declared "30:1" is clamped from 30 to 10.
    val aspectRatio = (mediaAspectRatio ?: declaredAspectRatio ?: if (isVideo) 9f / 16f else 1f).coerceIn(0.1f, 10f)
    // True only for in-place video fullscreen; when a selected video exists, its fullscreen viewer
    // closes through its own onClose instead.
    val fullscreenVideoBackWired = isVideo && fullscreen && selectedVideo == null
    // Stops the player before the flags are cleared so the video does not keep playing after
    // fullscreen closes, and clears play so the preview returns to its idle state.
    fun closeFullscreen() {
        playerState.playWhenReady = false
        fullscreen = false
        play = false
    }
    // Wired only in the in-place video case, so system back otherwise keeps its normal behavior.
    BackHandler(enabled = fullscreenVideoBackWired, onBack = ::closeFullscreen)
    Column(Modifier.fillMaxSize().testTag("cloud-media-detail-page")) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Back is disabled and dimmed while busy, so the page cannot be left during a running
            // operation.
            IconButton(
                onClick = onDismiss,
                enabled = !busy,
                modifier = Modifier.size(32.dp),
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
                    contentDescription = "返回",
                    modifier = Modifier.size(26.dp),
                    tint = if (busy) DimWhite else PaperWhite,
                )
            }
            Spacer(Modifier.weight(1f))
            CreationResultCircleAction(
                icon = socialDeleteIcon,
                label = "移到回收站",
                tag = "cloud-media-detail-recycle",
                enabled = !busy,
                iconSize = 20.dp,
                onClick = onRecycle,
            )
            // The share action appears only when a share callback is given.
            onShare?.let {
                CreationResultCircleAction(
                    icon = socialShareIcon,
                    label = "分享",
                    tag = "cloud-media-detail-share",
                    enabled = !busy,
                    iconSize = 21.dp,
                    onClick = it,
                )
            }
        }
        // weight(1f) gives the preview all the height left between the top bar and the bottom
        // actions.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            CloudMediaDetailContent(
                media = media,
                isVideo = isVideo,
                mediaId = mediaId,
                prompt = prompt,
                generationSummary = generationSummary,
                generationSpec = generationSpec,
                aspectRatio = aspectRatio,
                playbackEnabled = playbackEnabled,
                play = play,
                fullscreen = fullscreenVideoBackWired,
                selectedVideo = selectedVideo,
                isFavorite = isFavorite,
                busy = busy,
                playerState = playerState,
                showDetails = showDetails,
                onAspectRatioChange = { mediaAspectRatio = it },
                onPlayChange = { play = it },
                onOpenVideo = { selectedVideo = it },
                onFullscreenChange = { fullscreen = it },
                onShowDetailsChange = { showDetails = it },
                onEdit = onEdit,
            )
        }
        // A blank error takes no space, so the layout does not shift until there is a message.
        if (error.isNotBlank()) {
            Text(
                error,
                color = Coral,
                fontSize = 12.sp,
                lineHeight = 18.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp)
                    .testTag("cloud-media-detail-error"),
            )
        }
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .background(InkBlack)
                .padding(12.dp),
        ) {
            val publishLabelStyle = MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp)
            val publishLabelMeasurer = rememberTextMeasurer()
            val density = LocalDensity.current
            // The label is measured with the same style the button uses, so the fit check follows
            // font scaling.
            val publishLabelSize = publishLabelMeasurer.measure("发布作品", publishLabelStyle).size
            val publishLabelWidth = with(density) { publishLabelSize.width.toDp() }
            val publishLabelHeight = with(density) { publishLabelSize.height.toDp() }
            val publishIconButtons = if (onEdit != null) 3 else 2
            // The publish button moves below the icon row when the row cannot fit it.
            val publishStacked = onPublish != null && maxWidth < (50.dp * publishIconButtons) + (publishLabelWidth + 52.dp)
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = if (publishStacked) Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally) else Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CreationResultCircleAction(
                        icon = SocialStarIcon,
                        label = if (favorite) "取消收藏" else "收藏到云端",
                        tag = "cloud-media-detail-favorite",
                        enabled = !busy,
                        tint = if (favorite) Cyan else PaperWhite,
                        onClick = onFavorite,
                    )
                    CreationResultCircleAction(
                        icon = socialDownloadIcon,
                        label = "下载",
                        tag = "cloud-media-detail-save",
                        enabled = !busy,
                        onClick = onSave,
                    )
                    onEdit?.let { edit ->
                        CreationResultCircleAction(
                            icon = Icons.Outlined.Edit,
                            label = "重新编辑",
                            tag = "cloud-media-detail-edit",
                            enabled = !busy,
                            onClick = edit,
                        )
                    }
                    // Only one of the two publish buttons is ever composed, because publishStacked
                    // switches between them.
                    if (onPublish != null && !publishStacked) {
                        ProActionButton(
                            text = "发布作品",
                            onClick = onPublish,
                            enabled = !busy,
                            leadingIcon = socialSendIcon,
                            modifier = Modifier
                                .weight(1f)
                                .height(maxOf(40.dp, publishLabelHeight + 8.dp))
                                .testTag("cloud-media-detail-publish"),
                        )
                    }
                }
                if (onPublish != null && publishStacked) {
                    ProActionButton(
                        text = "发布作品",
                        onClick = onPublish,
                        enabled = !busy,
                        leadingIcon = socialSendIcon,
                        modifier = Modifier
                            .height(maxOf(48.dp, publishLabelHeight + 12.dp))
                            .testTag("cloud-media-detail-publish"),
                    )
                }
            }
        }
    }
    // Drawn after the page column, so the fullscreen viewer or dialog covers the page.
    if (fullscreen) {
        if (isVideo) {
            // With no selected video nothing is drawn here, and fullscreen is handled in place by
            // the content.
            selectedVideo?.let { fullscreenVideo ->
                CreationFullscreenViewer(
                    assets = listOf(fullscreenVideo),
                    onDismiss = ::closeFullscreen,
                )
            }
        } else {
            // usePlatformDefaultWidth = false lets the dialog go past the platform's default
            // dialog width; dismissing it only clears fullscreen and leaves play unchanged.
            Dialog(
                onDismissRequest = { fullscreen = false },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                // The dialog shows the image alone with no prompt, summary, player or details, and
                // its callbacks do nothing except the fullscreen setter, which closes it.
                CloudMediaDetailDialogContent(
                    mediaId = mediaId,
                    isVideo = false,
                    prompt = "",
                    isFavorite = isFavorite,
                    busy = false,
                    playerState = null,
                    play = true,
                    fullscreen = true,
                    showDetails = false,
                    generationSummary = "",
                    generationSpec = null,
                    aspectRatio = 1f,
                    embedInScreen = false,
                    onPlayChange = {},
                    onFullscreenChange = { fullscreen = it },
                    onShowDetailsChange = {},
                    onFavorite = {},
                )
            }
        }
    }
}
