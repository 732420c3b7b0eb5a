/*
 * Builds a click handler that deletes a notification row. Invoking it passes a
 * DeleteNotificationRequest for the row to serverRecordsAction, together with the busy flag, the
 * scope, the shared busy and error states, and the pager.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class DeleteNotificationAction(
    private val server: ServerSession,
    private val row: JSONObject,
    private val busy: Boolean,
    private val scope: CoroutineScope,
    private val actionBusy: MutableState<Boolean>,
    private val actionError: MutableState<String>,
    private val pager: ServerPagedRows,
) : () -> Unit {
    override fun invoke() {
        serverRecordsAction(busy, scope, actionBusy, actionError, pager, server, DeleteNotificationRequest(server, row))
    }
}
