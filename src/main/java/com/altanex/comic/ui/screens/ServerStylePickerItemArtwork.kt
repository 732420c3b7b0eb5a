/*
 * Draws the artwork for one style picker card: a built-in style image when the built-in list is
 * active, otherwise the row's catalog cover.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class ServerStylePickerItemArtwork(
  private val activeRows: List<JSONObject>,
  private val builtIns: List<JSONObject>,
  private val id: String,
  private val row: JSONObject,
) : @Composable (Modifier) -> Unit {
  @Composable
  override fun invoke(artworkModifier: Modifier) {
    // This is a reference check (===), so only the exact builtIns instance takes this branch; an
    // equal copy of it still falls to CatalogCover.
    if (activeRows === builtIns) {
      // Built-in styles carry their artwork index at the end of the id.
      CreationStyleArtwork(id.removePrefix("built-in-image-style-").toInt(), artworkModifier)
    } else {
      CatalogCover(row, artworkModifier)
    }
  }
}
