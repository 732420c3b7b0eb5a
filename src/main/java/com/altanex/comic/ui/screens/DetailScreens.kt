/*
 * Renders the detail view of one work from the local workspace. The view has a two-line
 * description that truncates itself to leave room for a tappable expand label. WorkDetailScreen
 * resolves the asset and keeps per-asset UI flags as MutableState. It passes those flags and the
 * shared playback state to WorkDetailContent, then layers the details sheet, delete confirmation,
 * export dialog and a fullscreen dialog over it. The private helpers change the same flags and the
 * same playback state, and fullscreen transitions capture the video position before the flag
 * flips. The file ends with small social buttons, a follow badge, a parameter summary formatter
 * and an async aspect-ratio loader.
 */
package com.altanex.comic.ui.screens

import android.app.Activity
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.altanex.comic.data.AssetFavorites
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.ExportAssetsDialog
import com.altanex.comic.ui.components.NativeVideoPlaybackState
import com.altanex.comic.ui.components.NativeVideoPlayer
import com.altanex.comic.ui.components.ZoomableArtwork
import com.altanex.comic.ui.components.rememberNativeVideoAspectRatio
import com.altanex.comic.ui.components.rememberNativeVideoPlaybackState
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkBlack
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * The measured width of this label sizes the inline placeholder, so changing the string changes
 * the reserved space without other edits.
 */
private val CollapsedDescriptionExpandSymbol = "\u5c55\u5f00\u2304"

@Composable
fun WorkCollapsedDescription(
    text: String,
    onExpand: () -> Unit,
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val baseStyle = MaterialTheme.typography.bodyMedium.copy(
        color = paperWhite,
        fontSize = 13.sp,
        fontWeight = FontWeight(350),
        letterSpacing = 0.sp,
        lineHeight = 19.5.sp,
    )
    // The label is measured in the same style as the body, so the reserved slot matches what is
    // drawn; the result is in pixels.
    val expandLabelWidth = textMeasurer.measure(
        text = CollapsedDescriptionExpandSymbol,
        style = baseStyle,
    ).size.width
    // Placeholder takes a TextUnit, so the pixel width plus a 6dp gap is converted to sp. For
    // example, 40px at density 2 plus 12px gives 52px, which is 26dp and therefore 26sp at font
    // scale 1.
    val expandSymbolWidth = with(density) {
        (expandLabelWidth + 6.dp.roundToPx()).toSp()
    }
    // The 20sp height is just above the 19.5sp line height, and the placeholder is centred
    // vertically in the line.
    val expandPlaceholder = Placeholder(
        width = expandSymbolWidth,
        height = 20.sp,
        placeholderVerticalAlign = PlaceholderVerticalAlign.Center,
    )
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("work-collapsed-description"),
    ) {
        // A zero maxWidth is raised to 1, so the measurements below always get a positive width.
        val availableWidth = constraints.maxWidth.coerceAtLeast(1)
        // The result is recomputed only when the text, width, style or placeholder changes. Each
        // recomputation costs one measurement plus about log2(code points) more.
        val displayText = remember(
            text,
            availableWidth,
            baseStyle,
            expandPlaceholder,
        ) {
            // Trailing whitespace is trimmed so the ellipsis sits against the last visible
            // character. The final object-replacement character is where the inline label is
            // drawn, which is why it must stay last.
            fun candidate(value: String, ellipsis: Boolean): AnnotatedString = buildAnnotatedString {
                append(value.trimEnd())
                if (ellipsis) append("\u2026")
                appendInlineContent(CollapsedDescriptionLinkAnnotation, "\uFFFC")
            }

            // A candidate fits when it lays out within the two-line limit at the available width
            // with no visual overflow. The placeholder range always covers the final character
            // added by candidate.
            fun fits(candidate: AnnotatedString): Boolean = !textMeasurer.measure(
                text = candidate,
                style = baseStyle,
                maxLines = CollapsedDescriptionLines,
                constraints = Constraints(maxWidth = availableWidth),
                placeholders = listOf(
                    AnnotatedString.Range(
                        item = expandPlaceholder,
                        start = candidate.length - 1,
                        end = candidate.length,
                    ),
                ),
            ).hasVisualOverflow

            val fullCandidate = candidate(text, ellipsis = false)
            // Text that already fits is shown whole, with the label but no ellipsis.
            if (fits(fullCandidate)) return@remember fullCandidate

            // Binary search over code points for the longest prefix that still fits with the ellipsis and label.
            var low = 0
            // The search counts code points rather than chars, so a surrogate pair is never split
            // by the cut.
            var high = text.codePointCount(0, text.length)
            while (low < high) {
                // Taking the upper midpoint guarantees progress. With low 0 and high 1, middle is
                // 1; a fit sets low to 1 and a miss sets high to 0, and either way the loop ends.
                // A lower midpoint with low = middle would loop forever.
                val middle = (low + high + 1) / 2
                val prefix = text.substring(0, text.offsetByCodePoints(0, middle))
                if (fits(candidate(prefix, ellipsis = true))) low = middle else high = middle - 1
            }
            // If not even one code point fits, low stays 0 and only the ellipsis and label are
            // shown.
            candidate(text.substring(0, text.offsetByCodePoints(0, low)), ellipsis = true)
        }
        Text(
            text = displayText,
            style = baseStyle,
            maxLines = CollapsedDescriptionLines,
            inlineContent = mapOf(
                CollapsedDescriptionLinkAnnotation to InlineTextContent(expandPlaceholder) {
                    // Only the label is clickable, so taps on the rest of the description do not
                    // expand it.
                    Text(
                        CollapsedDescriptionExpandSymbol,
                        style = baseStyle,
                        modifier = Modifier.clickable(onClick = onExpand),
                    )
                },
            ),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * This id links appendInlineContent to the inlineContent map, so both uses must agree.
 */
private const val CollapsedDescriptionLinkAnnotation = "expand"
/**
 * The fit test and the Text maxLines both use this value; if they differed, the label could be cut
 * off.
 */
private const val CollapsedDescriptionLines = 2

@Composable
fun WorkDetailScreen(
    assetId: Int,
    onBack: () -> Unit,
    onRecreate: () -> Unit,
    onComments: () -> Unit,
    onAuthor: (String) -> Unit,
    onShare: () -> Unit,
    onToast: (String) -> Unit,
    onIndexChange: (Int) -> Unit = {},
    onClose: () -> Unit = {},
    playWhenReady: Boolean = true,
    isCurrentPage: Boolean = true,
    followed: Boolean = false,
    autoPlay: Boolean = playWhenReady,
) {
    val context = LocalContext.current
    // The workspace is looked up once and reused across recompositions.
    val workspace = remember { LocalWorkspace.get(context) }
    // Deleted works are hidden, and so are works by blocked authors unless they are the user's
    // own. Either case falls through to the not-found layout below.
    val asset = workspace.assets.firstOrNull { it.id == assetId && !it.deleted && (it.mine || it.author !in workspace.blockedAuthors) }
    // The follow confirmation clears itself 900 ms after being set, so it shows only briefly. It
    // resets when assetId changes.
    val localFollowed = remember(assetId) { mutableStateOf(false) }
    LaunchedEffect(localFollowed.value) {
        if (localFollowed.value) {
            delay(900)
            localFollowed.value = false
        }
    }
    val serverSession = ServerSession.get(context)
    val modelNames = rememberModelNames(serverSession.capabilities)
    val scope = rememberCoroutineScope()
    val profileId = serverSession.profile?.optString("id")
    // The busy flag is keyed on server, asset and profile, so switching account or server drops a
    // stale busy state.
    val remoteWorkFavoriteBusy = remember(serverSession.baseUrl, assetId, profileId) { mutableStateOf(false) }
    val virtualSessionStore = VirtualSession.get(context)
    // These flags are saveable, so they survive the configuration change that rotation into
    // landscape fullscreen causes. Keying them on assetId resets them for another work, while the
    // work menu flag is not keyed.
    val optionsVisible = rememberSaveable(assetId) { mutableStateOf(false) }
    val playbackRequested = rememberSaveable(assetId) { mutableStateOf(false) }
    val showFullscreen = rememberSaveable(assetId) { mutableStateOf(false) }
    val showExport = rememberSaveable(assetId) { mutableStateOf(false) }
    val showWorkMenu = rememberSaveable { mutableStateOf(false) }
    val confirmDelete = rememberSaveable(assetId) { mutableStateOf(false) }
    val creationDetailsVisible = rememberSaveable(assetId) { mutableStateOf(false) }
    // All state above is created before this early return, so it exists whether or not the asset
    // resolves.
    if (asset == null) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            DetailTopBar("作品详情", onBack)
            Spacer(Modifier.weight(1f)); Text("作品不存在或已删除", color = mutedWhite); Spacer(Modifier.weight(1f))
        }
        return
    }
    val isMine = asset.mine
    val isUnpublished = isMine && !asset.published
    // Remix is blocked for videos that were not generated. It is also blocked for the user's own
    // work when the setting is exactly "false"; a missing setting allows it.
    val remixAllowed = !(asset.video && !asset.generated) && !(isMine && virtualSessionStore.settings["allowRemix"] == "false")
    val videoAspectRatio = if (asset.video) rememberNativeVideoAspectRatio(asset) else null
    // Both paths start at 1 until the real ratio is known: videos fall back to 1, and images load
    // asynchronously from an initial 1.
    val aspectRatio = if (asset.video) videoAspectRatio ?: 1f else assetAspectRatio(asset)
    // Autoplay never starts for the user's unpublished work.
    val playbackActive = autoPlay && asset.video && !isUnpublished
    val playbackState = rememberNativeVideoPlaybackState(asset.uri, playbackActive)
    // This effect only ever sets playWhenReady to true, and only for the visible page outside
    // fullscreen.
    LaunchedEffect(playbackActive, isCurrentPage, showFullscreen.value) {
        if (playbackActive && isCurrentPage && !showFullscreen.value) playbackState.playWhenReady = true
    }
    val playbackVisible = playbackRequested.value || playbackActive
    val fullscreenActive = showFullscreen.value
    // A ratio under 0.75 counts as portrait, so 9:16 (0.5625) qualifies and 1:1 does not.
    // Unpublished work never does.
    val portraitDevice = !isUnpublished && aspectRatio < 9f / 12f

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .blur(if (creationDetailsVisible.value || confirmDelete.value) 18.dp else 0.dp)
            .testTag("work-detail-$assetId"),
    ) {
        WorkDetailContent(
            portraitDevice = portraitDevice,
            playbackVisible = playbackVisible,
            asset = asset,
            playbackActive = playbackActive,
            isCurrentPage = isCurrentPage,
            playbackState = playbackState,
            showFullscreen = showFullscreen,
            followed = followed,
            isUnpublished = isUnpublished,
            playWhenReady = playWhenReady,
            assetId = assetId,
            playbackRequested = playbackRequested,
            onBack = onBack,
            confirmDelete = confirmDelete,
            onShare = onShare,
            showWorkMenu = showWorkMenu,
            onClose = onClose,
            aspectRatio = aspectRatio,
            modelNames = modelNames,
            optionsVisible = optionsVisible,
            onRecreate = onRecreate,
            favoriteBusy = remoteWorkFavoriteBusy,
            scope = scope,
            serverSession = serverSession,
            workspace = workspace,
            onToast = onToast,
            showExport = showExport,
            onIndexChange = onIndexChange,
            onComments = onComments,
            creationDetailsVisible = creationDetailsVisible,
            remixAllowed = remixAllowed,
            virtualSession = virtualSessionStore,
            onAuthor = onAuthor,
            followConfirmed = localFollowed,
        )
    }
    if (creationDetailsVisible.value) {
        // The prompt is shown only for generated works, and the summary only when parameters are
        // present. The creation time goes from epoch millis to an ISO string before serverDate.
        // The remix action is null when remix is not allowed.
        WorkCreationDetailsSheet(asset.title, asset.description, (if (asset.generated) asset.prompt else null) ?: "", if (asset.parameters.isNotBlank()) generationSummary(asset.parameters, modelNames) else "", serverDate(Instant.ofEpochMilli(asset.createdAt).toString()), "work", { creationDetailsVisible.value = false }, if (remixAllowed) {
            { creationDetailsVisible.value = false; onRecreate() }
        } else {
            null
        })
    }
    if (confirmDelete.value) CreationDeleteConfirmation(
        video = asset.video,
        onDismiss = { confirmDelete.value = false },
        onConfirm = { workspace.delete(setOf(assetId)); confirmDelete.value = false; onBack() },
    )
    if (showExport.value) {
        ExportAssetsDialog(listOf(asset), onDismiss = { showExport.value = false })
    }
    // An unknown video ratio counts as 0, so orientation is forced only once the video is known to
    // be at least square.
    val landscapeVideo = asset.video && (videoAspectRatio ?: 0f) >= 1f
    if (fullscreenActive && landscapeVideo) {
        // The code walks the ContextWrapper chain to find the Activity, forces sensor landscape,
        // and restores the previous orientation on dispose. Dispose happens when fullscreen closes
        // or the asset changes. Nothing happens if no Activity is found.
        DisposableEffect(asset.id) {
            val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()
            val previousOrientation = activity?.requestedOrientation
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            onDispose { activity?.let { owner -> previousOrientation?.let { owner.requestedOrientation = it } } }
        }
    }
    val configuration = LocalConfiguration.current
    // Keying on orientation and screen size rebuilds the dialog after rotation, so it lays out
    // against the new window size.
    if (fullscreenActive) key(configuration.orientation, configuration.screenWidthDp, configuration.screenHeightDp) {
        // One remembered lambda serves the dismiss request, the player's fullscreen request and
        // the exit button, so every exit path captures the position first.
        val hardwareFullscreen = remember(asset, playbackState, showFullscreen) { { closeFullscreen(asset, playbackState, showFullscreen) } }
        Dialog(
            onDismissRequest = hardwareFullscreen,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            // Because the dialog draws behind system bars, this padding keeps the player and the
            // exit button clear of them.
            val safePadding = rememberFullscreenSafePadding()
            Box(Modifier.fillMaxSize().background(inkBlack).testTag("work-fullscreen-window")) {
                Box(Modifier.fillMaxSize().padding(safePadding).testTag("work-fullscreen-safe-content")) {
                    if (asset.video) {
                        NativeVideoPlayer(asset, Modifier.fillMaxSize(), state = playbackState, presentationActive = true, rotated = landscapeVideo, onFullscreenRequest = hardwareFullscreen)
                    } else ZoomableArtwork(asset, Modifier.fillMaxSize())
                    // Landscape video gets no exit button; it leaves through the player's
                    // fullscreen request or dismissal.
                    if (!landscapeVideo) IconButton(onClick = hardwareFullscreen, modifier = Modifier.align(Alignment.TopStart).padding(start = 2.dp, top = 4.dp).size(48.dp)) { Icon(Icons.Outlined.FullscreenExit, "退出全屏", tint = paperWhite, modifier = Modifier.size(28.dp)) }
                }
            }
        }
    }
}

/**
 * Taps while busy are ignored. The new value is the opposite of the asset's favorite flag as
 * captured when the tap happened. Cancellation is rethrown so the coroutine ends normally, and
 * other errors surface as a toast with the error message or a fallback text. The finally block
 * clears busy on every outcome, including cancellation.
 */
internal fun toggleFavorite(asset: LocalAsset?, scope: CoroutineScope, busy: MutableState<Boolean>, session: ServerSession, workspace: LocalWorkspace, onToast: (String) -> Unit) {
    asset ?: return
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            AssetFavorites.setLocal(session, workspace, asset, !asset.favorite)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            onToast(error.message ?: "收藏失败，请重试")
        } finally {
            busy.value = false
        }
    }
}

/**
 * Setting the request flag makes playbackVisible true in WorkDetailScreen, so the player appears
 * even without autoplay.
 */
internal fun startPlayback(state: NativeVideoPlaybackState, browserRequested: MutableState<Boolean>) {
    browserRequested.value = true
    state.playWhenReady = true
}

/**
 * The first tap always starts playback, and later taps toggle between play and pause.
 */
internal fun togglePlayback(state: NativeVideoPlaybackState, browserRequested: MutableState<Boolean>) {
    if (!browserRequested.value) startPlayback(state, browserRequested)
    else state.playWhenReady = !state.playWhenReady
}

internal fun openFullscreen(
    asset: LocalAsset,
    videoState: NativeVideoPlaybackState,
    isPlaying: Boolean,
    browserRequested: MutableState<Boolean>,
    fullscreenVisible: MutableState<Boolean>,
) {
    if (asset.video) {
        // 进入全屏前保存现在位置
        videoState.capturePosition()
        // Entering fullscreen on a paused video also starts it.
        if (!isPlaying) startPlayback(videoState, browserRequested)
    }
    fullscreenVisible.value = true
}

private fun closeFullscreen(
    asset: LocalAsset,
    videoState: NativeVideoPlaybackState,
    fullscreenVisible: MutableState<Boolean>,
) {
    // Capturing here lets the inline player resume from where fullscreen playback stopped.
    if (asset.video) videoState.capturePosition()
    fullscreenVisible.value = false
}

/**
 * Setting the minimum interactive size to zero keeps the button at 40dp instead of growing to the
 * default touch target. Selected icons are tinted cyan.
 */
@Composable
fun SocialRoundAction(icon: ImageVector, label: String, selected: Boolean = false, onClick: () -> Unit) =
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
        IconButton(onClick = onClick, Modifier.size(40.dp)) {
            Icon(
                icon,
                label,
                tint = if (selected) cyan else paperWhite,
                modifier = Modifier.size(21.dp),
            )
        }
    }

@Composable
fun SocialReaction(icon: ImageVector, label: String, count: Int?, selected: Boolean = false, onClick: () -> Unit) =
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
            IconButton(onClick = onClick, Modifier.size(40.dp)) {
                Icon(
                    icon,
                    label,
                    tint = if (selected) cyan else paperWhite,
                    modifier = Modifier.size(21.dp),
                )
            }
        }
        // A null count hides the number entirely, while 0 still shows.
        count?.let { Text(it.toString(), color = paperWhite, fontSize = 14.sp, lineHeight = 21.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 1.dp)) }
    }

/**
 * A 14dp circle that is clickable only while not followed. Followed shows a white disc with a
 * check mark; otherwise a cyan disc with a plus sign.
 */
@Composable
fun WorkFollowBadge(modifier: Modifier = Modifier, enabled: Boolean = true, followed: Boolean = false, onClick: () -> Unit) = Box(
    modifier
        .size(14.dp)
        .clip(CircleShape)
        .background(if (followed) paperWhite else cyan)
        .then(if (!followed) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
        .semantics { contentDescription = if (followed) "已关注作者" else "关注作者" },
    contentAlignment = Alignment.Center,
) {
    Canvas(Modifier.size(7.dp)) {
        val stroke = 1.4.dp.toPx()
        // Insetting by half the stroke keeps the round caps inside the 7dp canvas.
        val inset = stroke / 2
        if (followed) {
            // The check's corner sits at 38% width and 72% height. It joins a short stroke from
            // the left middle to a long stroke up to 24% height on the right.
            val middle = Offset(size.width * .38f, size.height * .72f)
            drawLine(inkBlack, Offset(inset, center.y), middle, stroke, StrokeCap.Round)
            drawLine(inkBlack, middle, Offset(size.width - inset, size.height * .24f), stroke, StrokeCap.Round)
        } else {
            drawLine(inkBlack, Offset(inset, center.y), Offset(size.width - inset, center.y), stroke, StrokeCap.Round)
            drawLine(inkBlack, Offset(center.x, inset), Offset(center.x, size.height - inset), stroke, StrokeCap.Round)
        }
    }
}

/**
 * The display name is looked up by "provider:model" and falls back to the raw model id. Videos
 * list model, quality, duration, ratio and count, while images omit duration. Blank parts are
 * dropped, and any parse failure returns an empty string. For example, model "m" with no name,
 * quality "hd", image ratio "1:1" and count 4 gives "m、hd、1:1、4张".
 */
fun generationSummary(parameters: String, modelNames: Map<String, String> = emptyMap()): String = runCatching {
    val specification = GenerationSpec.read(JSONObject(parameters))
    val modelName = modelNames["${specification.provider}:${specification.model}"] ?: specification.model
    (listOf(modelName, specification.quality) +
        if (specification.mode.isVideo) listOf("${specification.duration}s", specification.ratio, "${specification.count}条") else listOf(specification.ratio, "${specification.count}张"))
        .filter { it.isNotBlank() }.joinToString("、")
}.getOrDefault("")
