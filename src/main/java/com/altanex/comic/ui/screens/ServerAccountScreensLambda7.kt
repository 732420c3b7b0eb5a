/*
 * Captures what an account list needs: a session, a followed flag, an id, a kind string, a
 * coroutine scope, three callbacks and many state holders for busy, message, dialog, detail,
 * selection, sheet and tab state. It hands all of these, with the receiving LazyListScope, to
 * serverAccountLazy7. The sheet holders keep a title, a set of item strings and one selected
 * string.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope

/**
 * followed, id and kind are plain values fixed at construction, so changing them means building a
 * new instance. The MutableState and MutableIntState fields are live references.
 */
internal class ServerAccountScreensLambda7(
    private val session: ServerSession,
    private val followed: Boolean,
    private val filter: MutableState<com.altanex.comic.data.ServerComicUnlockScope?>,
    private val id: String,
    private val onBack: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val scope: CoroutineScope,
    private val kind: String,
    private val dialogOpen: MutableState<Boolean>,
    private val dialogKind: MutableState<String>,
    private val pending: MutableState<Pair<String, String>?>,
    private val detail: MutableState<com.altanex.comic.data.ServerPurchaseRecordSummary?>,
    private val selected: MutableState<com.altanex.comic.data.ServerReadingHistoryEntry?>,
    private val selectedKind: MutableState<String>,
    private val refresh: MutableIntState,
    private val sheetOpen: MutableState<Boolean>,
    private val sheetTitle: MutableState<String>,
    private val sheetItems: MutableState<Set<String>>,
    private val sheetSelected: MutableState<String?>,
    private val onCancel: () -> Unit,
    private val onDone: () -> Unit,
    private val tab: MutableState<String?>
) : Function1<LazyListScope, Unit> {

    override fun invoke(p1: LazyListScope) {
        // Passes the arguments in constructor order, with the callbacks and tab just before p1.
        serverAccountLazy7(
            session, followed, filter, id, onBack, busy, message, scope, kind, dialogOpen, dialogKind, pending, detail, selected, selectedKind, refresh, sheetOpen, sheetTitle, sheetItems, sheetSelected,
            onCancel, onDone, tab, p1
        )
    }
}
