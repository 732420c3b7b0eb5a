/*
 * Selects a row by storing its id; getString throws if the row has no id.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ServerPrivacyRequestSelectAction(
    private val row: JSONObject,
    private val selectedState: MutableState<String?>
) : Function0<Unit> {
    override operator fun invoke() {
        selectedState.value = row.getString("id")
    }
}
