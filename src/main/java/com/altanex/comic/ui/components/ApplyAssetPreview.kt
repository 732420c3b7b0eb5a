/*
 * Publishes a decoded preview into Compose state only while its request is still current. It stops
 * if the coroutine was cancelled, or if the cache's owner or recomputed key no longer match the
 * ones the request began with. It then writes the bitmap and clears the loading flag inside one
 * mutable snapshot, so observers see both changes at once.
 */
package com.altanex.comic.ui.components

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

private suspend fun applyAssetPreview(
    server: ServerSession,
    previewOwner: LocalPreviewOwner,
    context: Context,
    asset: LocalAsset,
    usePlatformBrand: Boolean,
    brandRevision: Int,
    requestedKey: LocalPreviewKey,
    decodedBitmap: Bitmap?,
    bitmap: MutableState<Bitmap?>,
    isLoading: MutableState<Boolean>
) {
    // This throws if the coroutine is cancelled, so a load that has been replaced writes nothing.
    currentCoroutineContext().ensureActive()
    // Publish the decoded bitmap only if the owner and key still match this request.
    if (LocalAssetPreviewCache.owner(server) != previewOwner ||
        LocalAssetPreviewCache.key(
            context,
            previewOwner,
            asset,
            usePlatformBrand,
            brandRevision
        ) != requestedKey
    ) return
    Snapshot.takeMutableSnapshot().run {
        try {
            // makeCurrent is paired with restoreCurrent in finally, so a throwing setter cannot
            // leave this snapshot current on the thread.
            val previous = makeCurrent()
            try {
                assetPreviewSetBitmap(bitmap, decodedBitmap)
                assetPreviewSetLoading(isLoading, false)
            } finally {
                restoreCurrent(previous)
            }
            // check turns a failed apply, such as a conflicting write, into an exception.
            apply().check()
        } finally {
            // The snapshot is released whether apply succeeded or threw.
            dispose()
        }
    }
}
