/*
 * Shows the evidence toggle's label inside a Row, choosing between two fixed texts from a shared
 * boolean state that the caller flips.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.altanex.comic.ui.theme.MutedWhite

private class EvidenceToggleLabel(
    private val showEvidenceState: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        val showEvidence = showEvidenceState.value
        Text(if (showEvidence) "收起补充证据" else "补充证据（选填）", color = MutedWhite)
    }
}
