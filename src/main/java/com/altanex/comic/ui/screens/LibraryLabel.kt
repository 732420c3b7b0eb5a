/*
 * Shows a cyan label made of a fixed prefix followed by each type's typeLabel, joined with " / ".
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.model.ArkAssetAvailability
import com.altanex.comic.ui.theme.cyan

@Composable
private fun RowScope.LibraryLabel(types: Set<String>) {
    // Labels follow the set's iteration order; an empty set leaves only the prefix.
    Text(
        text = "火山方舟素材库 · ${types.map(ArkAssetAvailability::typeLabel).joinToString(" / ")}",
        color = cyan,
    )
}
