/*
 * Builds the server-work detail helpers and fullscreen viewers. Two pure functions read a post's
 * JSON: one decides whether it may be remixed, the other turns its creation block into a prompt
 * and a joined parameter line. The fullscreen video and image composables both go through
 * CommunityLandscapeDialog. That dialog hosts their content in a separate landscape window that
 * shares the caller's composition context, and it restores the activity orientation when it leaves
 * composition. The image viewer also closes itself when the server account or cache epoch differs
 * from the one it opened with.
 */
package com.altanex.comic.ui.screens

import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.ComponentDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.altanex.comic.data.ServerSession
import com.altanex.comic.integrations.activity
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.NativeVideoPlayer
import com.altanex.comic.ui.components.NativeVideoPlaybackState
import com.altanex.comic.ui.theme.InkBlack
import org.json.JSONObject

/**
 * A non-owner is refused unless allow_remix is true. Owners skip that check. Uploads are remixable
 * only when their MIME type is an image. Any other source needs a creation object with a non-blank
 * prompt or mode.
 */
internal fun canRemixWork(post: JSONObject, own: Boolean): Boolean {
    if (!own && !post.optBoolean("allow_remix")) return false
    return if (post.label("media_source") == "UPLOAD") {
        post.label("mime_type").startsWith("image/")
    } else {
        val creation = post.optJSONObject("creation") ?: return false
        creation.label("prompt").isNotBlank() || creation.label("mode").isNotBlank()
    }
}

/**
 * Returns a prompt and a parameter line, or two empty strings when the post is an uploaded video
 * or has no creation object.
 */
internal fun serverCreationDetails(post: JSONObject): ServerCreationDetails {
    // A video counts as uploaded only when the generated flag is false and media_source is not
    // GENERATED, so generated videos still show their details.
    val isUploadedVideo = post.label("mime_type").startsWith("video/") &&
        !post.optBoolean("generated") && post.optString("media_source") != "GENERATED"
    if (isUploadedVideo) return ServerCreationDetails("", "")
    val creation = post.optJSONObject("creation") ?: return ServerCreationDetails("", "")
    val video = post.label("mime_type").startsWith("video/")
    // Blank or non-positive fields are dropped, so only present values are joined. For example, a
    // video with model "M", quality "hd", duration 5, ratio "16:9" and count 2 yields "M", "hd",
    // "5s", "16:9" and "2" with the video count suffix, in that order.
    val parameters = buildList {
        // The display name wins over the raw model name when it is non-blank.
        val model = creation.creationText("modelDisplayName").ifBlank { creation.creationText("model") }
        if (model.isNotBlank()) add(model)
        creation.creationText("quality").takeIf { it.isNotBlank() }?.let(::add)
        if (video) creation.optInt("duration").takeIf { it > 0 }?.let { add("${it}s") }
        creation.creationText("ratio").takeIf { it.isNotBlank() }?.let(::add)
        // The count suffix depends on whether the post is a video or an image.
        creation.optInt("count").takeIf { it > 0 }?.let { add("$it${if (video) "条" else "张"}") }
    }.joinToString("、")
    return ServerCreationDetails(
        creation.creationText("prompt"),
        parameters,
    )
}

/**
 * isNull is true for both a missing key and an explicit JSON null, so neither comes out as the
 * text "null". Other values are trimmed.
 */
private fun JSONObject.creationText(name: String): String =
    if (isNull(name)) "" else optString(name).trim()

@Composable
private fun CommunityLandscapeDialog(onClose: () -> Unit, content: @Composable () -> Unit) {
    // Without a hosting activity, nothing is shown and no orientation is changed.
    val activity = LocalContext.current.activity() ?: return
    val parentComposition = rememberCompositionContext()
    // Holding content and onClose as updated state lets recompositions swap them in without
    // tearing down and rebuilding the dialog.
    val currentContent by rememberUpdatedState(content)
    val currentOnClose by rememberUpdatedState(onClose)
    DisposableEffect(activity, parentComposition) {
        // The previous orientation is saved so onDispose can put it back.
        val restoreOrientation = activity.requestedOrientation
        val dialog = ComponentDialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen)
        val window = requireNotNull(dialog.window)
        window.apply {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.BLACK))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(1f)
            // Drawing behind the system bars, together with the cutout mode below, lets the
            // content use the whole screen, including notch areas.
            WindowCompat.setDecorFitsSystemWindows(this, false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                attributes = attributes.apply {
                    layoutInDisplayCutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    } else {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                }
            }
        }
        val composeView = ComposeView(dialog.context).apply {
            // Linking to the parent composition context lets CompositionLocals from the caller
            // reach the dialog's content.
            setParentCompositionContext(parentComposition)
            setContent { currentContent() }
        }
        dialog.setContentView(composeView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        // Cancelling the dialog, such as with back, is reported through the latest onClose. The
        // owner then removes this composable, which triggers onDispose.
        dialog.setOnCancelListener { currentOnClose() }
        dialog.show()
        // The system bars are hidden, and a swipe brings them back only transiently.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Teardown dismisses the window, releases the ComposeView's composition, and restores the
        // saved orientation.
        onDispose {
            dialog.dismiss()
            composeView.disposeComposition()
            activity.requestedOrientation = restoreOrientation
        }
    }
}

@Composable
internal fun ServerWorkFullscreenVideo(
    asset: LocalAsset,
    playback: NativeVideoPlaybackState,
    onClose: () -> Unit,
) {
    CommunityLandscapeDialog(onClose) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .testTag("server-work-fullscreen"),
        ) {
            val context = LocalContext.current
            // The player is composed only once the window is wider than tall, or in multi-window
            // mode. This keeps it from appearing in portrait before the landscape request takes
            // effect.
            val canPresent = maxWidth > maxHeight || context.activity()?.isInMultiWindowMode == true
            if (canPresent) {
                NativeVideoPlayer(
                    asset,
                    Modifier.fillMaxSize(),
                    savedPlayback = playback,
                    looping = true,
                    fullscreen = true,
                    onToggleFullscreen = onClose,
                )
            }
        }
    }
}

@Composable
internal fun ServerWorkFullscreenImage(mediaId: String, sourceAspect: Float, onClose: () -> Unit) {
    val context = LocalContext.current
    val server = ServerSession.get(context)
    // The identity combines base URL, profile id and cache epoch, so a change in any of them
    // counts as a different server state.
    val serverIdentity = "${server.baseUrl}|${server.profile?.optString("id").orEmpty()}|${server.readCacheEpoch}"
    // The identity is captured once per mediaId and serves as the baseline for the checks below.
    val openingServerIdentity = remember(mediaId) { serverIdentity }
    // Close when the account or cache epoch changes while the viewer is open.
    LaunchedEffect(serverIdentity) {
        if (serverIdentity != openingServerIdentity || !server.loggedIn) onClose()
    }
    // The early return keeps a stale viewer off screen during the frame before the effect's
    // onClose runs.
    if (serverIdentity != openingServerIdentity || !server.loggedIn) return
    CommunityLandscapeDialog(onClose) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(InkBlack)
                .clipToBounds()
                .testTag("server-work-image-fullscreen"),
        ) {
            val safePadding = rememberFullscreenSafePadding()
            // Starts from the caller's aspect ratio and is replaced by the ratio the preview
            // reports once the image loads.
            val actualAspect = remember(mediaId, sourceAspect) { mutableFloatStateOf(sourceAspect) }
            val density = LocalDensity.current
            val containerWidth = with(density) { maxWidth.toPx() }
            val containerHeight = with(density) { maxHeight.toPx() }
            if (containerWidth > 0f && containerHeight > 0f) {
                // The image is fitted inside the container. With a 2000×1000 container and aspect
                // 1.5, fittedWidth is min(2000, 1500) = 1500 and fittedHeight is 1000.
                val fittedWidth = minOf(containerWidth, containerHeight * actualAspect.floatValue)
                val fittedHeight = fittedWidth / actualAspect.floatValue
                // Only a landscape image in a landscape container is scaled up to cover the
                // container. Here max(2000/1500, 1000/1000) gives about 1.33. Otherwise the scale
                // is 1.
                val naturalScale = if (actualAspect.floatValue > 1f && containerWidth > containerHeight)
                    maxOf(containerWidth / fittedWidth, containerHeight / fittedHeight) else 1f
                // Keying on the container size and aspect resets zoom and pan after a rotation or
                // when the real aspect arrives.
                val scale = remember(mediaId, containerWidth, containerHeight, actualAspect.floatValue) { mutableFloatStateOf(naturalScale) }
                val offset = remember(mediaId, containerWidth, containerHeight, actualAspect.floatValue) { mutableStateOf(Offset.Zero) }
                val transform = rememberTransformableState { change, pan, _ ->
                    scale.floatValue = (scale.floatValue * change).coerceIn(1f, maxOf(4f, naturalScale))
                    // graphicsLayer scales around the centre by default, so the allowed pan is
                    // half the overflow on each side. At scale 2, (3000 − 2000) / 2 gives ±500 px
                    // horizontally.
                    val maxX = ((fittedWidth * scale.floatValue - containerWidth).coerceAtLeast(0f)) / 2f
                    val maxY = ((fittedHeight * scale.floatValue - containerHeight).coerceAtLeast(0f)) / 2f
                    offset.value = Offset(
                        (offset.value.x + pan.x).coerceIn(-maxX, maxX),
                        (offset.value.y + pan.y).coerceIn(-maxY, maxY),
                    )
                }
                // Gestures attach to the outer preview, while the scale and offset apply only to
                // the content layer.
                ServerMediaPreview(
                    mediaId,
                    false,
                    modifier = Modifier.fillMaxSize().transformable(transform),
                    contentScale = ContentScale.Fit,
                    fillLocalPreview = true,
                    onAspectRatioChange = { actualAspect.floatValue = it },
                    contentModifier = Modifier.graphicsLayer {
                        scaleX = scale.floatValue
                        scaleY = scale.floatValue
                        translationX = offset.value.x
                        translationY = offset.value.y
                    },
                )
            }
            // The safe-area padding keeps the close button clear of cutouts and hidden system
            // bars.
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .padding(safePadding)
                    .padding(12.dp)
                    .size(35.dp)
                    .background(InkBlack.copy(alpha = 0.65f), CircleShape),
            ) {
                Icon(Icons.Rounded.Close, "退出全屏", tint = Color.White, modifier = Modifier.size(19.dp))
            }
        }
    }
}
