/*
 * Click handler that stores its row in shared state, marking that row as the one pending removal.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RemoveRowAction(
    private val row: JSONObject,
    private val removing: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        removing.value = row
    }
}
