/*
 * Builds a click handler that opens a notification. Invoking it passes a
 * MarkReadAndShowAuthorRequest, built from the row, onAuthor and notice, to serverRecordsAction,
 * together with the busy flag, the scope, the shared busy and error states, and the pager.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class MarkReadAndShowAuthorAction(
    private val server: ServerSession,
    private val row: JSONObject,
    private val onAuthor: ((String) -> Unit)?,
    private val notice: MutableState<JSONObject?>,
    private val busy: Boolean,
    private val scope: CoroutineScope,
    private val actionBusy: MutableState<Boolean>,
    private val actionError: MutableState<String>,
    private val pager: ServerPagedRows,
) : () -> Unit {
    override fun invoke() {
        serverRecordsAction(busy, scope, actionBusy, actionError, pager, server, MarkReadAndShowAuthorRequest(server, row, onAuthor, notice))
    }
}
