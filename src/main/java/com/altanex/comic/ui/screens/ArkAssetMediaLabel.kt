/*
 * Renders one media entry's label, comparing its id against the shared selected id on each
 * composition.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Example: with a blank name and id "a1b2c3d4e5", the label is "a1b2c3d4", or "✓ a1b2c3d4" when
 * mediaId holds "a1b2c3d4e5".
 */
private class ArkAssetMediaLabel(private val media: JSONObject, private val mediaId: MutableState<String>) {
    // Marks the selected media and falls back to a short id when the name is blank.
    @Composable
    fun RowScope.invoke() = Text(
        "${if (mediaId.value == media.optString("id")) "✓ " else ""}${media.optString("name").ifBlank { media.optString("id").take(8) }}"
    )
}
