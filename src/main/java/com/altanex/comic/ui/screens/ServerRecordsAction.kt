/*
 * Runs one action on a server record list (mark read, delete, dismiss, claim): only one at a time,
 * with the shared busy flag set while it runs, its failure shown through the shared error text,
 * and the loaded pages reloaded after it succeeds.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Does nothing while the list or another action is busy, or once the session has signed out.
 */
internal fun serverRecordsAction(
    busy: Boolean,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    actionError: MutableState<String>,
    pager: ServerPagedRows,
    server: ServerSession,
    request: suspend () -> Unit,
) {
    if (busy || actionBusy.value || !server.loggedIn) return
    actionBusy.value = true
    actionError.value = ""
    scope.launch {
        try {
            request()
            pager.refreshLoaded()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            actionError.value = error.message ?: "操作失败，请重试"
        } finally {
            actionBusy.value = false
        }
    }
}

internal fun runServerRecordsAction(
    busy: Boolean,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    actionError: MutableState<String>,
    pager: ServerPagedRows,
    server: ServerSession,
    request: suspend () -> Unit,
) = serverRecordsAction(busy, scope, actionBusy, actionError, pager, server, request)

/** Claims a daily task's reward. */
internal suspend fun claimServerRecord(server: ServerSession, row: JSONObject) = ClaimDailyRequest(server, row)()
