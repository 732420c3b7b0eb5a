/*
 * Selects a catalog entry as the current template.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ServerCatalogScreenSelectEntry(
    private val entry: JSONObject,
    private val initialReference: MutableState<String>,
    private val selectedTemplateId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Clearing the reference first ensures a newly selected template never keeps an image
        // chosen for an earlier one.
        initialReference.value = ""
        selectedTemplateId.value = entry.getString("id")
    }
}
