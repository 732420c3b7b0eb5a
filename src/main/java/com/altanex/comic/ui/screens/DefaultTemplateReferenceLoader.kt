/*
 * Loads a template reference as a Bitmap by passing the context and Uri straight to
 * validateTemplateReference.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal object DefaultTemplateReferenceLoader : TemplateReferenceLoader {
    override suspend fun load(context: Context, uri: Uri): Bitmap {
        return validateTemplateReference(context, uri)
    }
}
