/*
 * Renders the picker's confirm label followed by the count of selected asset references in
 * parentheses.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.model.ArkAssetReference

@Composable
private fun RowScope.ArkAssetPickerDoneButtonText(selected: List<ArkAssetReference>) {
    Text("完成 (${selected.size})")
}
