/*
 * Holds one export's progress value and whether it has finished.
 */
package com.altanex.comic.ui.components

data class SingleExportStatus(
    val progress: Float,
    val finished: Boolean,
)
