/*
 * Lets callers supply how a guide reference image is fetched, off the main thread.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/** Loads a guide reference bitmap from a URI. */
fun interface TemplateReferenceLoader {
    suspend fun load(context: Context, uri: Uri): Bitmap
}
