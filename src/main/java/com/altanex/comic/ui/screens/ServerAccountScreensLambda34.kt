/*
 * Captures a session, two callbacks, a coroutine scope, an id and many state holders for an
 * account list, then passes them all with the receiving LazyListScope to serverAccountLazy34. Its
 * shared state includes the filter, busy and message values, dialog and sheet flags, and a refresh
 * counter. This object only forwards them and never reads or changes them.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope

/**
 * scope and id are taken as they are when the object is built and are not checked for null or
 * blank values.
 */
internal class ServerAccountScreensLambda34(
    private val session: ServerSession,
    private val onBack: () -> Unit,
    private val onReload: () -> Unit,
    private val filter: MutableState<ServerSupportHubKind?>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val pending: MutableState<Pair<String, String>?>,
    private val dialogOpen: MutableState<Boolean>,
    private val dialogKind: MutableState<String>,
    private val refresh: MutableIntState,
    private val detail: MutableState<Pair<String, String>?>,
    private val scope: CoroutineScope,
    private val id: String,
    private val selected: MutableState<ServerFeedbackStatus?>,
    private val selectedKind: MutableState<String>,
    private val showSheet: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {

    override fun invoke(p1: LazyListScope) {
        // The order must match serverAccountLazy34's parameters, with p1 as the final receiver
        // argument.
        serverAccountLazy34(
            session, onBack, onReload, filter, busy, message, pending, dialogOpen, dialogKind, refresh, detail, scope, id, selected, selectedKind, showSheet,
            p1
        )
    }
}
