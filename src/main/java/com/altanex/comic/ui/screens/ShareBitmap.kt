/*
 * Loads an 800-size thumbnail of the image being shared, using the prepared intent's MIME type or
 * image/png, and throws IllegalStateException when none comes back.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.altanex.comic.media.GalleryMedia
import com.altanex.comic.media.GalleryMediaRepository
import com.altanex.comic.model.LocalAsset

internal suspend fun shareBitmap(context: Context, uri: Uri, asset: LocalAsset, prepared: Intent): Bitmap =
    GalleryMediaRepository(context)
        .thumbnail(GalleryMedia(uri, asset.title, prepared.type ?: "image/png"), 800)
        ?: error("无法读取分享图片")
