/*
 * Reads a local image asset's aspect ratio, width over height, from its header alone. Unreadable
 * sources and unusable sizes give a square 1f.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.altanex.comic.model.LocalAsset

/** Width over height of the asset's image, or 1f when it cannot be read. */
fun loadAssetAspectRatio(asset: LocalAsset, context: Context): Float = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(Uri.parse(asset.uri))?.use { BitmapFactory.decodeStream(it, null, bounds) }
    (bounds.outWidth.toFloat() / bounds.outHeight).takeIf { it.isFinite() && it > 0f }
}.getOrNull() ?: 1f
