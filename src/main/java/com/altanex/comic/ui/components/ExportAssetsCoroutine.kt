/*
 * Saves each asset to the gallery in order and reports to the UI through shared Compose state: a
 * per-item progress fraction, a count of completed items, a finished flag, or an error message.
 * Before each save it verifies the request's identity, and its membership when one is set. The
 * membership also turns on the membership watermark. The caller must start run from a coroutine
 * and watch the states.
 */
package com.altanex.comic.ui.components

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.model.LocalAsset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

internal class ExportAssetsCoroutine(
    val assets: List<LocalAsset>,
    val request: GalleryExportRequest,
    val context: Context,
    val publishedSource: Pair<String?, String?>,
    val scope: CoroutineScope,
    val progress: MutableFloatState,
    val completed: MutableIntState,
    val finished: MutableState<Boolean>,
    val error: MutableState<String?>,
) {
    suspend fun run() {
        try {
            for (asset in assets) {
                // Verification repeats before every asset. If it throws partway, the loop stops
                // and completed keeps the number already saved.
                request.identity.verify(context)
                request.membership?.verify(context)
                saveAssetToGallery(
                    context = context,
                    asset = asset,
                    applyMembershipWatermark = request.membership != null,
                    customWatermark = request.watermark?.bitmap,
                    reviewUpload = request.reviewUpload,
                    publishedSource = publishedSource,
                ) { itemProgress ->
                    // Progress callbacks may arrive off the UI flow, so post them through the dialog's scope.
                    scope.launch {
                        progress.floatValue = itemProgress
                    }
                }
                // Progress goes back to zero after each item so the next one starts empty. For
                // example, after two of three assets, completed is 2 and progress is 0.
                completed.intValue += 1
                progress.floatValue = 0f
            }
            finished.value = true
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that cancelling the job ends the export instead of
            // showing it as an error.
            throw error
        } catch (error: Exception) {
            // Other failures store their message, or a fixed fallback text if there is none, and
            // finished stays false.
            this.error.value = error.message ?: "保存失败，请重试"
        }
    }
}
