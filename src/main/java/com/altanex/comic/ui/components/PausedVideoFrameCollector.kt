/*
 * Produces a downscaled still frame of a local video for each millisecond position a flow emits,
 * and publishes it to a Compose state holder. Each emission decodes on the IO dispatcher with a
 * fresh retriever that is always released. A failed decode leaves the previous frame in place.
 */
package com.altanex.comic.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.MutableState
import com.altanex.comic.model.LocalAsset
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class PausedVideoFrameCollector(
    private val context: Context,
    private val asset: LocalAsset,
    private val ratio: Float,
    private val frameDelegate: MutableState<Bitmap?>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val nextFrame = withContext(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                val bitmap = try {
                    retriever.setDataSource(context, Uri.parse(asset.uri))
                    // Clamping keeps extreme ratios from producing degenerate sizes; the longer
                    // side is fixed at 960 pixels, so ratio 0.5 gives 480 by 960 and ratio 2 gives
                    // 960 by 480.
                    val safeRatio = ratio.coerceIn(0.1f, 10f)
                    val frameWidth = if (safeRatio >= 1f) 960 else (960 * safeRatio).toInt().coerceAtLeast(1)
                    val frameHeight = if (safeRatio >= 1f) (960 / safeRatio).toInt().coerceAtLeast(1) else 960
                    // Negative positions become zero, and milliseconds are converted to the
                    // microseconds the retriever expects.
                    val timeUs = value.coerceAtLeast(0).toLong() * 1000L
                    // Older APIs lack scaled extraction, so the full frame is scaled here, and the
                    // original is recycled when scaling made a new bitmap.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        retriever.getScaledFrameAtTime(
                            timeUs,
                            MediaMetadataRetriever.OPTION_CLOSEST,
                            frameWidth,
                            frameHeight
                        )
                    } else {
                        retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST)
                            ?.let { frame ->
                                Bitmap.createScaledBitmap(frame, frameWidth, frameHeight, true).also { scaled ->
                                    if (scaled != frame) frame.recycle()
                                }
                            }
                    }
                } catch (cancellation: CancellationException) {
                    // Cancellation is rethrown so it is not treated as a decode failure.
                    throw cancellation
                } catch (_: Exception) {
                    null
                }
                try {
                    // If the coroutine was cancelled during decoding, the bitmap is recycled so it
                    // is neither leaked nor published.
                    currentCoroutineContext().ensureActive()
                    bitmap
                } catch (cancellation: CancellationException) {
                    bitmap?.recycle()
                    throw cancellation
                } catch (_: Exception) {
                    bitmap?.recycle()
                    null
                }
            } finally {
                retriever.release()
            }
        }
        if (nextFrame != null) frameDelegate.value = nextFrame
    }
}
