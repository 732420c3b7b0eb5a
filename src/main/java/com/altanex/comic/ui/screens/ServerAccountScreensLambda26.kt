/*
 * Bundles an account screen's session, callbacks and Compose state holders and, when run on a
 * LazyListScope, forwards them with that scope to serverAccountLazy26. Nothing is computed here.
 * The state holders are the caller's own objects, so any write made through them reaches the
 * caller's state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession

internal class ServerAccountScreensLambda26(
    private val session: ServerSession,
    private val onSelect: () -> Unit,
    private val refresh: MutableIntState,
    private val onRefresh: () -> Unit,
    private val filter: MutableState<com.altanex.comic.data.ServerNotificationGroup?>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val target: MutableState<ServerNotificationSummary?>,
    private val onOpen: (com.altanex.comic.data.ServerNotificationGroup) -> Unit,
    private val showDialog: MutableState<Boolean>,
    private val dialogTitle: MutableState<String>,
    private val dialogText: MutableState<String>
) : Function1<LazyListScope, Unit> {

    override fun invoke(p1: LazyListScope) {
        // Arguments go in the same order as the constructor; the receiver scope goes last.
        serverAccountLazy26(
            session, onSelect, refresh, onRefresh, filter, busy, message, target, onOpen, showDialog, dialogTitle, dialogText,
            p1
        )
    }
}
