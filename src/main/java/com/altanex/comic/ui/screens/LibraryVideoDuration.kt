/*
 * Reads a local asset's video duration in milliseconds from its media metadata, returning null
 * when the source fails to open or the value is absent or non-numeric.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.altanex.comic.model.LocalAsset

internal suspend fun readVideoDuration(context: Context, asset: LocalAsset): Long? {
    return runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, Uri.parse(asset.uri))
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } finally {
            // Runs even when setup or extraction throws, so the retriever is released before
            // runCatching turns the failure into null.
            retriever.release()
        }
    }.getOrNull()
}
