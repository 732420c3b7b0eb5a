/*
 * Builds a preview bitmap for a local asset on the IO dispatcher. For a video it takes a frame at
 * the start, and for an image it takes a gallery thumbnail. It can optionally draw a brand overlay
 * onto the result. Any failure while reading the source returns null.
 */
package com.altanex.comic.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import com.altanex.comic.media.GalleryMedia
import com.altanex.comic.media.GalleryMediaRepository
import com.altanex.comic.media.PlatformBrandExporter
import com.altanex.comic.model.LocalAsset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadAssetBitmap(
    asset: LocalAsset,
    context: Context,
    usePlatformBrand: Boolean,
    brandBitmap: Bitmap?
): Bitmap? = withContext(Dispatchers.IO) {
    val source = runCatching {
        if (asset.video) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, Uri.parse(asset.uri))
                // On API 27 and above the frame is scaled to at most 360 by 480. Older releases
                // return the frame at full size.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    retriever.getScaledFrameAtTime(
                        0L, MediaMetadataRetriever.OPTION_CLOSEST, 360, 480
                    )
                } else {
                    retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST)
                }
            } finally {
                // The retriever is released even when setDataSource or frame extraction throws.
                retriever.release()
            }
        } else {
            // The image is always described as image/jpeg, with 400 as the requested thumbnail
            // size.
            GalleryMediaRepository(context).thumbnail(
                GalleryMedia(Uri.parse(asset.uri), asset.title, "image/jpeg"), 400
            )
        }
    }.getOrNull() ?: return@withContext null
    // The brand is drawn on a mutable ARGB_8888 copy, and the source is then recycled, so callers
    // receive only the copy.
    if (usePlatformBrand) source.copy(Bitmap.Config.ARGB_8888, true).also {
        PlatformBrandExporter.drawBrand(context, it, brandBitmap)
        source.recycle()
    } else source
}
