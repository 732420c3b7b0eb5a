/*
 * Carries a session, back and refresh callbacks and the dialog, pending and detail state of an
 * account list. Invoking it on a LazyListScope passes everything unchanged to serverAccountLazy47,
 * with the scope added as the last argument.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession

internal class ServerAccountScreensLambda47(
    private val session: ServerSession,
    private val onBack: () -> Unit,
    private val filter: MutableState<ServerSupportHubKind?>,
    private val onRefresh: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val dialogOpen: MutableState<Boolean>,
    private val dialogKind: MutableState<String>,
    private val pending: MutableState<Pair<String, String>?>,
    private val detail: MutableState<ServerWorkflowNoticeSummary?>
) : Function1<LazyListScope, Unit> {

    override fun invoke(p1: LazyListScope) {
        // Each call forwards to the same captured holders, so repeated invocations share their
        // state.
        serverAccountLazy47(
            session, onBack, filter, onRefresh, busy, message, dialogOpen, dialogKind, pending, detail,
            p1
        )
    }
}
