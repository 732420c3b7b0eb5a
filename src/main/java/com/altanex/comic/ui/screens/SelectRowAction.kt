/*
 * Handles a tap on a server row. If the captured owner still passes ownerCurrent, the row becomes
 * the selected value and any earlier error text is cleared; otherwise the tap is ignored.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSession

import org.json.JSONObject

private class SelectRowAction(
    private val row: JSONObject,
    private val origin: String,
    private val server: ServerSession,
    private val account: String,
    private val epoch: Long,
    private val selected: MutableState<JSONObject?>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (ownerCurrent(origin, server, account, epoch)) {
            selected.value = row
            error.value = ""
        }
    }
}
