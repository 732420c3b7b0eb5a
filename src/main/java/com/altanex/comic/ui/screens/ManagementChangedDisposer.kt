/*
 * DisposableEffect cleanup that also runs when the effect's keys change, sending false before each
 * restart.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.DisposableEffectResult

// Reports management mode as ended when the effect leaves the composition.
private class ManagementChangedDisposer(
    private val onManagementChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onManagementChanged(false)
    }
}
