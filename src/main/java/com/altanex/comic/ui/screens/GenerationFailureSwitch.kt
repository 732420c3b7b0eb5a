/*
 * Shows a switch that mirrors and updates the session's generationFailure setting.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import com.altanex.comic.model.VirtualSession

@Composable
fun RowScope.GenerationFailureSwitch(
    session: VirtualSession
) {
    // Only the exact string "true" turns it on; a missing key or any other value reads as off.
    val checked = session.settings["generationFailure"] == "true"
    Switch(
        checked = checked,
        onCheckedChange = { session.setting("generationFailure", it.toString()) },
    )
}
