/*
 * Renders one page of a fullscreen set of creation results inside a BoxWithConstraints. It works
 * out an aspect ratio for the asset, fits a frame of that ratio into the available space, and
 * shows either a native video player or a zoomable image. Zoom and pan live in state objects
 * passed in by the caller. This content reads them when drawing and writes them on a double tap or
 * through the reset button. The laid-out image size goes back to the caller through mediaSize.
 */
package com.altanex.comic.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.gestures.TransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.NativeVideoPlayer
import com.altanex.comic.ui.components.rememberNativeVideoAspectRatio
import java.util.Locale
import org.json.JSONObject

/**
 * Acts as a composable lambda with a BoxWithConstraintsScope receiver, and invoke reads maxWidth
 * and maxHeight from that scope. Every state holder comes from the caller; this class only reads
 * and writes them.
 */
internal class CreationFullscreenImageContent(
    private val asset: LocalAsset,
    private val pager: PagerState,
    private val index: Int,
    private val configuration: Configuration,
    private val onDismiss: () -> Unit,
    private val isGeneratedImageResult: Boolean,
    private val mediaSize: MutableState<IntSize>,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val transform: TransformableState,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override operator fun invoke(scope: BoxWithConstraintsScope) {
                                // Images skip the video measurement, and a null here sends the
                                // code to the parameter fallback below.
                                val nativeVideoRatio = if (asset.video) rememberNativeVideoAspectRatio(asset) else null
                                // The "ratio" parameter ("w:h") is used when the video ratio is unknown.
                                val nativeAspectRatio =
                                    nativeVideoRatio ?: runCatching {
                                        // If asset.parameters fails to parse as JSON, runCatching
                                        // catches it and the default applies: 9:16 for video, 1
                                        // for images. The result is then clamped to 0.4..2.5.
                                        val params = JSONObject(asset.parameters)
                                        val ws = params.optString("ratio").split(":")
                                            .getOrNull(0)?.toFloatOrNull()
                                        val hs = params.optString("ratio").split(":")
                                            .getOrNull(1)?.toFloatOrNull()
                                        // Both parts must parse and be positive; a missing or
                                        // malformed ratio leaves a part null and the default
                                        // applies. For example, "16:9" gives about 1.78, while
                                        // "1:4" gives 0.25, which the clamp raises to 0.4.
                                        if (ws != null && ws > 0f && hs != null && hs > 0f) ws / hs
                                        else if (asset.video) 9f / 16f else 1f
                                    }.getOrDefault(
                                        if (asset.video) 9f / 16f else 1f)
                                        .coerceIn(0.4f, 2.5f)
                                val detailMaxWidth = scope.maxWidth
                                val detailMaxHeight = scope.maxHeight
                                // Width is capped both by the box width and by the width that the
                                // full box height would allow at this ratio. With a 360x640 dp box
                                // and ratio 0.75, width is min(360, 480) = 360 and height is 360 /
                                // 0.75 = 480.
                                val fittedWidth =
                                    minOf(detailMaxWidth, detailMaxHeight * nativeAspectRatio)
                                val fittedHeight = fittedWidth / nativeAspectRatio
                                // Always Fit so the whole frame is visible.
                                val imageDisplayContentScale =
                                    ContentScale.Fit

                                // Only generated still images whose ratio is within 0.01 of 4/3,
                                // shown in portrait orientation, get the upward shift below.
                                val isPortraitImageResult =
                                    !asset.video &&
                                        isGeneratedImageResult &&
                                        configuration.orientation == Configuration.ORIENTATION_PORTRAIT &&
                                        kotlin.math.abs(nativeAspectRatio - 4f / 3f) < 0.01f
                                val detailVisualVerticalShift =
                                    if (isPortraitImageResult) {
                                        // Lifts the frame by 4% of the box height, but never by
                                        // more than the empty space above the frame, which is at
                                        // least zero. Example: in a 360x640 box at ratio 4/3,
                                        // height is 270, the spare space is (640 - 270) / 2 = 185,
                                        // and the shift is min(25.6, 185) = 25.6 dp.
                                        minOf(detailMaxHeight * 0.04f, ((detailMaxHeight - fittedHeight) / 2).coerceAtLeast(0.dp))
                                    } else {
                                        0.dp
                                    }
                                if (asset.video) {
                                    // Video ignores the fitted frame and fills the box. It
                                    // autoplays only on the page the pager has settled on, and a
                                    // ratio within 0.95..1.05 counts as square.
                                    NativeVideoPlayer(
                                        asset = asset,
                                        modifier = Modifier.fillMaxSize(),
                                        muted = false,
                                        autoplay = pager.settledPage == index,
                                        controls = true,
                                        fullscreenLaunchHint = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
                                        onFullscreenExit = onDismiss,
                                        squareFrame = nativeAspectRatio in 0.95f..1.05f,
                                    )
                                } else {
                                    // Modifier order matters here. Size and offset place the
                                    // frame, onSizeChanged then reports its pixel size to
                                    // mediaSize after layout, and the gesture handlers attach to
                                    // that sized frame.
                                    Box(
                                        modifier =
                                            Modifier
                                                .size(fittedWidth, fittedHeight)
                                                .offset(y = -detailVisualVerticalShift)
                                                .onSizeChanged { mediaSize.value = it }
                                                .testTag("creation-fullscreen-image-$index")
                                                .semantics {
                                                    // Reports the 1-based result number and the current
                                                    // scale to accessibility services. The scale is
                                                    // formatted to one decimal with Locale.ROOT so the
                                                    // decimal mark does not change with the device
                                                    // locale. Index 0 at scale 2 yields 1 and 2.0.
                                                    stateDescription =
                                                        "第${index + 1}个结果，缩放${String.format(Locale.ROOT, "%.1f", scale.floatValue)}倍"
                                                }
                                                .pointerInput(asset.id) {
                                                    // Keyed by asset.id, so the tap detector restarts
                                                    // when this page shows a different asset. Pinch and
                                                    // pan go through transform, and panning is allowed
                                                    // only while scale is above 1.
                                                    toggleZoomOnDoubleTap(scale, offset)
                                                }
                                                .transformable(
                                                    state = transform,
                                                    canPan = { scale.floatValue > 1f },
                                                ),
                                    ) {
                                        AssetPreview(
                                            asset = asset,
                                            modifier = Modifier
                                                .fillMaxSize()
                                                .graphicsLayer {
                                                    // Scale is applied as a layer transform, so the
                                                    // layout size stays the fitted frame and the image
                                                    // grows around the layer's center.
                                                    scaleX = scale.floatValue
                                                    scaleY = scale.floatValue
                                                    // The stored offset is clamped when drawn, not in
                                                    // state, to half the extra width the zoom adds, so
                                                    // the image edge never moves inside the frame. With
                                                    // a width of 300 px at scale 2 the range is
                                                    // -150..150. At scale 1 the range is 0..0, so a
                                                    // leftover offset has no effect.
                                                    translationX = offset.value.x.coerceIn(
                                                        -size.width * (scale.floatValue - 1f) / 2f,
                                                        size.width * (scale.floatValue - 1f) / 2f,
                                                    )
                                                    // The same rule applies vertically, using the layer
                                                    // height.
                                                    translationY = offset.value.y.coerceIn(
                                                        -size.height * (scale.floatValue - 1f) / 2f,
                                                        size.height * (scale.floatValue - 1f) / 2f,
                                                    )
                                                },
                                            contentScale = imageDisplayContentScale,
                                            backgroundColor = Color.Transparent,
                                        )
                                        // The reset button sits in the frame's bottom-end corner.
                                        // It puts both shared values back to their unzoomed state,
                                        // the same result as a double tap from a zoomed view.
                                        IconButton(
                                            onClick = {
                                                scale.floatValue = 1f
                                                offset.value = Offset.Zero
                                            },
                                            modifier = Modifier.align(Alignment.BottomEnd).padding(2.dp).size(48.dp),
                                        ) {
                                            Icon(Icons.Default.RestartAlt, "重置缩放")
                                        }
                                    }
                                }
    }
}
