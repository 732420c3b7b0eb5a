/*
 * Renders one style row as a picker card whose selected and favorite flags come from shared state.
 * Clicking either selects the row's style value or sets an error message. Toggling favorite
 * rewrites the shared id set and saves it to SharedPreferences under the identity key.
 */
package com.altanex.comic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.json.JSONObject

internal class ServerStylePickerItemContent(
  private val selectedState: MutableState<String>,
  private val errorState: MutableState<String>,
  private val favoritesState: MutableState<Set<String>>,
  private val prefs: SharedPreferences,
  private val identity: String,
  private val activeRows: List<JSONObject>,
  private val builtIns: List<JSONObject>,
) : @Composable (JSONObject, Modifier) -> Unit {
  @Composable
  override fun invoke(row: JSONObject, cardModifier: Modifier) {
    // getString throws if the row has no "id", while title below uses optString and tolerates a
    // missing value.
    val id = row.getString("id")
    val value = catalogStyleValue(row)
    // For example, an 81-character value still shows a card, but clicking it only sets the error
    // message.
    val available = value.isNotBlank() && value.length <= 80
    val title = row.optString("title")
    // Selection matches by style value, not id, so rows sharing a value all appear selected.
    val selected = selectedState.value == value
    val favorite = favoritesState.value.contains(id)
    StylePickerCard(
      title = title,
      isSelected = selected,
      isFavorite = favorite,
      onSelect = remember(available, selectedState, value, errorState) {
        {
          if (available) {
            selectedState.value = value
            errorState.value = ""
          } else {
            errorState.value = "该风格暂时不可用，请选择其他风格。"
          }
        }
      },
      onFavorite = remember(favoritesState, id, prefs, identity) {
        {
          // A new set replaces the old one, so the state holds a fresh instance rather than a
          // mutated one.
          favoritesState.value = if (favoritesState.value.contains(id)) {
            favoritesState.value - id
          } else {
            favoritesState.value + id
          }
          // Saves the updated set, so the favorites persist for this identity.
          prefs.edit().putStringSet(identity, favoritesState.value).apply()
        }
      },
      modifier = cardModifier.testTag("style-item-$id"),
      favoriteModifier = Modifier.testTag("style-favorite-$id"),
      artwork = ServerStylePickerItemArtwork(activeRows, builtIns, id, row),
    )
  }
}
