/*
 * Passes an export progress value to setExportAssetsDialogProgress, state first.
 */
package com.altanex.comic.ui.components

import androidx.compose.runtime.MutableFloatState

internal suspend fun updateExportProgress(
    value: Float,
    progress: MutableFloatState
) {
    setExportAssetsDialogProgress(progress, value)
}
