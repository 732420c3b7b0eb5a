/*
 * Reads a local video's display aspect ratio, width over height, from its metadata. It returns
 * null when the source cannot be read or the ratio is unusable.
 */
package com.altanex.comic.ui.components

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.altanex.comic.model.LocalAsset

internal suspend fun loadNativeVideoAspectRatio(
    context: Context,
    asset: LocalAsset
): Float? =
    runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, Uri.parse(asset.uri))
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toFloat() ?: 0f
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toFloat() ?: 0f
            val rotation = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull() ?: 0
            // A 90 or 270 degree rotation swaps the axes, so a 1920 by 1080 stream rotated 90
            // gives 1080 / 1920 = 0.5625.
            val ratio = if (rotation == 90 || rotation == 270) {
                height / width
            } else {
                width / height
            }
            // Missing dimensions default to zero, which gives NaN, infinity or zero; all of these
            // are rejected.
            ratio.takeIf { it.isFinite() && it > 0f }
        } finally {
            retriever.release()
        }
    }.getOrNull()
