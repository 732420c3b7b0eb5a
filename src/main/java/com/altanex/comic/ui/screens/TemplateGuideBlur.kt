/*
 * Blurs a template guide's backdrop, with Compose's blur modifier on Android 12 and later and a
 * RenderScript snapshot on older releases. On the older path, the draw pass records the content
 * into a graphics layer and completes a deferred once the recording matches the measured size. A
 * coroutine waits for that deferred, blurs a downscaled copy of the layer off the main thread, and
 * stores it as a snapshot. The snapshot is then drawn in place of the live content. A size change
 * resets both the deferred and the snapshot, so the cycle repeats.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.Log
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * When not visible the receiver is returned unchanged, so no blur or recording work is done.
 */
internal fun Modifier.templateGuideBlur(visible: Boolean): Modifier = if (!visible) {
    this
} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    blur(15.dp)
} else {
    // Without the Android 12 blur modifier, record the backdrop into a layer and, once the recording matches
    // the measured size, show a RenderScript-blurred snapshot of it instead.
    then(Modifier.composed {
        val loadedBackdropLayer = rememberGraphicsLayer()
        val context = LocalContext.current.applicationContext
        val density = LocalDensity.current
        val blurRadiusPx = with(density) { 15.dp.toPx() }
        var sourceSize by remember { mutableStateOf(IntSize.Zero) }
        // Keyed on size and radius, so after a resize the stale snapshot is dropped and the live
        // content is drawn and recorded again.
        var snapshot by remember(sourceSize, blurRadiusPx) { mutableStateOf<ImageBitmap?>(null) }
        // A fresh deferred per size; completing it again on later draws has no effect.
        val recordedLayer = remember(sourceSize) { CompletableDeferred<Unit>() }
        LaunchedEffect(sourceSize, blurRadiusPx) {
            // Before the first measurement the size is zero and there is nothing to snapshot.
            if (sourceSize.width == 0 || sourceSize.height == 0) return@LaunchedEffect
            recordedLayer.await()
            try {
                // Only the RenderScript work below moves to Dispatchers.Default.
                val source = loadedBackdropLayer.toImageBitmap().asAndroidBitmap()
                val blurred = withContext(Dispatchers.Default) {
                    blurGuideSnapshot(context, source, blurRadiusPx)
                }
                snapshot = blurred.asImageBitmap()
            } catch (error: CancellationException) {
                throw error
            } catch (error: RuntimeException) {
                Log.w("TemplateGuide", "Could not blur the guide backdrop", error)
            }
        }
        Modifier.onSizeChanged { sourceSize = it }.drawWithContent {
            // The snapshot may be smaller than the node after prescaling, so it is stretched to
            // the measured size.
            snapshot?.let { drawImage(it, dstSize = sourceSize) } ?: run {
                // Draw the content live while recording it into the layer for the next snapshot.
                loadedBackdropLayer.apply { record { this@drawWithContent.drawContent() } }
                drawLayer(loadedBackdropLayer)
                // Ignore a recording taken before the measured size had settled.
                if (loadedBackdropLayer.size == sourceSize) {
                    recordedLayer.complete(Unit)
                }
            }
        }
    })
}

@Suppress("DEPRECATION") // RenderScript is deprecated but serves as the pre-12 blur path.
private fun blurGuideSnapshot(context: Context, source: Bitmap, radiusPx: Float): Bitmap {
    // A 15 dp radius at density 2 is 30 px, so prescale is 7.5 / 30 = 0.25. A 400×800 source
    // becomes 100×200, blurred at 7.5 px. Radii of 7.5 px or less keep full scale.
    val prescale = minOf(1f, 30f / 4f / radiusPx)
    // At least one pixel per side, since createScaledBitmap rejects zero dimensions.
    val scaledWidth = maxOf(1, (source.width * prescale).roundToInt())
    val scaledHeight = maxOf(1, (source.height * prescale).roundToInt())
    val bitmap = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true)
        .let { if (it.config != Bitmap.Config.ARGB_8888) it.copy(Bitmap.Config.ARGB_8888, false) else it }
    val output = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)
    val renderScript = RenderScript.create(context)
    try {
        val input = Allocation.createFromBitmap(renderScript, bitmap)
        // The output shares the input's type, so copyTo fills the same-sized ARGB_8888 output
        // bitmap.
        val allocatedOutput = Allocation.createTyped(renderScript, input.type)
        val script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        try {
            // Blur at the reduced scale, kept within ScriptIntrinsicBlur's 0.1–25 radius range.
            script.setRadius((radiusPx * prescale).coerceIn(0.1f, 25f))
            script.setInput(input)
            script.forEach(allocatedOutput)
            allocatedOutput.copyTo(output)
        } finally {
            script.destroy()
            allocatedOutput.destroy()
            input.destroy()
        }
    } finally {
        renderScript.destroy()
    }
    return output
}
