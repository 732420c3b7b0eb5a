/*
 * Bundles list, selection, session and status states into one reusable (Int) -> Unit, so each call
 * forwards them and the given index to serverTemplateDetailIndexAction.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession

private class ServerTemplateDetailIndexAction(
    private val items: MutableList<EditableModel>,
    private val selectedId: MutableState<String>,
    private val server: MutableState<ServerSession?>,
    private val sessionModel: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String>,
) : (Int) -> Unit {
    override fun invoke(index: Int) = serverTemplateDetailIndexAction(items, selectedId, server, sessionModel, saving, error, index)
}
