/*
 * Puts the generation-failure switch into a settings row labelled as simulated generation failure,
 * inside a lazy list item.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.altanex.comic.model.VirtualSession

@Composable
fun LazyItemScope.GenerationFailureItem(
    session: VirtualSession,
) {
    ProfileSettingRow(
        title = "模拟生成失败",
        onClick = null,
        value = { GenerationFailureSwitch(session) },
    )
}
