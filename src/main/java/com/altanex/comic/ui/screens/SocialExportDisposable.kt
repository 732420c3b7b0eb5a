/*
 * When the Compose effect that returned this result leaves composition, the owned export URI is
 * released, if there is one.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

private class SocialExportDisposable(
    private val owned: String?,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        owned?.let { uri ->
            releaseSocialExport(context, uri)
        }
    }
}
