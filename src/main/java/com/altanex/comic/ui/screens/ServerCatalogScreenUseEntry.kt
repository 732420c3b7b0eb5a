/*
 * A zero-argument callback that passes one catalog entry and the screen's shared selection states
 * to use. It keeps no state of its own, so each call acts on whatever values those states hold at
 * that moment.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal class ServerCatalogScreenUseEntry(
    private val entry: JSONObject,
    private val server: ServerSession?,
    private val pendingTemplateId: MutableState<String>,
    private val initialReference: MutableState<String>,
    private val showGuide: MutableState<Boolean>,
    private val selectedTemplateId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        use(server, pendingTemplateId, initialReference, showGuide, selectedTemplateId, entry)
    }
}
