/*
 * Only strings starting with "file:" are deleted; other URI schemes are left untouched. A null URI
 * path becomes an empty string, and the boolean result of delete is ignored.
 */
package com.altanex.comic.ui.screens

import android.net.Uri

import androidx.compose.runtime.DisposableEffectResult

import java.io.File

/**
 * Deletes the local file behind a `file:` URI when the effect is disposed.
 */
class MediaPreviewFileCleanup(
    private val path: String,
) : DisposableEffectResult {
    override fun dispose() {
        if (path.startsWith("file:")) {
            File(Uri.parse(path).path.orEmpty()).delete()
        }
    }
}
