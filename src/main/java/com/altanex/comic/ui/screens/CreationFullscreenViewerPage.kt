/*
 * Shows one pager page as a full-screen image that can be pinch-zoomed and panned, and a tap
 * closes the viewer. Scale, offset and viewport size are held per asset id. The transform callback
 * writes scale and offset, and the graphics layer reads them when it draws. BoxWithConstraints
 * records the viewport size on each composition, and that size sets how far the image can be
 * panned.
 */
package com.altanex.comic.ui.screens

import android.content.res.Configuration
import android.net.Uri
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.altanex.comic.model.LocalAsset

internal class CreationFullscreenViewerPage(
    private val assets: List<LocalAsset>,
    private val pager: PagerState,
    private val configuration: Configuration,
    private val onDismiss: () -> Unit,
    private val isGeneratedImageResult: Boolean
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        val asset = assets[page]
        // Scale starts at 1, which means fitted and unzoomed. It is keyed on asset.id, so a page
        // that shows a different asset starts unzoomed again.
        var scale = remember(asset.id) { mutableFloatStateOf(1.0f) }
        var offset = remember(asset.id) { mutableStateOf(Offset.Zero) }
        var viewport = remember(asset.id) { mutableStateOf(IntSize.Zero) }
        var transform = remember(scale, viewport, offset) {
            { zoomChange: Float, pan: Offset, rotationChange: Float ->
                val nextScale: Float
                // Zoom multiplies into the current scale and is held to 1..4. For example, scale 3
                // with a zoomChange of 2 gives 6, which is stored as 4. Rotation changes are
                // ignored.
                scale.floatValue = (scale.floatValue * zoomChange).coerceIn(1.0f, 4.0f)
                // Pan is limited so the zoomed image keeps covering the viewport.
                val maxX: Float
                val maxY: Float
                // Each side may move by half the extra size the zoom adds. A 1000 px wide viewport
                // at scale 2 allows x in -500..500. A zero viewport gives a limit of 0, which pins
                // the image in place.
                maxX = viewport.value.width * (scale.floatValue - 1.0f) / 2.0f
                maxY = viewport.value.height * (scale.floatValue - 1.0f) / 2.0f
                nextScale = scale.floatValue
                // At scale 1 the offset snaps back to the centre, so zooming fully out also undoes
                // any pan.
                offset.value = if (nextScale <= 1.0f) {
                    Offset.Zero
                } else {
                    Offset(x = (offset.value.x + pan.x).coerceIn(-maxX, maxX), y = (offset.value.y + pan.y).coerceIn(-maxY, maxY))
                }
            }
        }
        var transformState = rememberTransformableState(transform)
        BoxWithConstraints(modifier = Modifier.fillMaxSize().clipToBounds(), contentAlignment = Alignment.Center) {
            // Written on every composition, so the pan limits follow the box's actual pixel size.
            viewport.value = IntSize(constraints.maxWidth, constraints.maxHeight)
            val context = LocalContext.current
            val model = ImageRequest.Builder(context).data(Uri.parse(asset.uri)).crossfade(false).allowHardware(false).build()
            AsyncImage(
                model = model,
                contentDescription = asset.title,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Scale and translation are applied only when drawing, so layout keeps the
                        // fitted size and clipToBounds hides whatever spills over.
                        scaleX = scale.floatValue
                        scaleY = scale.floatValue
                        translationX = offset.value.x
                        translationY = offset.value.y
                    }
                    .transformable(transformState)
                    .pointerInput(onDismiss, isGeneratedImageResult) {
                        // Any single tap closes the viewer, whether the image is zoomed or not.
                        detectTapGestures(onTap = { onDismiss() })
                    }
            )
        }
    }
}
