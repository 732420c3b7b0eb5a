/*
 * Renders one lazy-grid cell. It reads the item at the index as a JSON catalog entry, builds a use
 * callback and a select callback around that entry and the screen's shared states, and passes both
 * to CatalogTile. The states belong to the screen; this class only passes them along.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

class ServerCatalogItemsContent(
    private val items: List<Any?>,
    private val pendingTemplateIdState: MutableState<String>,
    private val initialReferenceState: MutableState<String>,
    private val server: ServerSession?,
    private val showGuideState: MutableState<Boolean>,
    private val selectedTemplateIdState: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every item must be a JSONObject, or this cast throws ClassCastException.
        val entry = items[index] as JSONObject
        // The remember keys cover the entry and every captured state. The callback is therefore
        // rebuilt only when one of them changes, and it stays the same instance across other
        // recompositions.
        val onUse = remember(pendingTemplateIdState, initialReferenceState, server, showGuideState, selectedTemplateIdState, entry) {
            ServerCatalogScreenUseEntry(entry, server, pendingTemplateIdState, initialReferenceState, showGuideState, selectedTemplateIdState)
        }
        val onSelect = remember(initialReferenceState, selectedTemplateIdState, entry) {
            ServerCatalogScreenSelectEntry(entry, initialReferenceState, selectedTemplateIdState)
        }
        CatalogTile(entry, onUse = onUse, onSelect = onSelect)
    }
}
