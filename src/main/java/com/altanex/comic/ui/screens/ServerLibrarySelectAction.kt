/*
 * Click handler that stores its captured row into the shared selection state and replaces any
 * earlier choice.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class ServerLibrarySelectAction(
    private val row: JSONObject,
    private val selected: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = row
    }
}
