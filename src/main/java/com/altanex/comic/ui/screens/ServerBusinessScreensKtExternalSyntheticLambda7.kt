/*
 * Stores eighteen captured values for a later call with no arguments, among them a session, a
 * coroutine scope, a read cache, paged rows, two strings, one callback and a run of state holders.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope

// Holds the captured values of a screen callback and forwards them when invoked.
class ServerBusinessScreensKtExternalSyntheticLambda7(
    @JvmField val state: MutableState<*>,
    @JvmField val session: ServerSession,
    @JvmField val text: String,
    @JvmField val function: Function0<*>,
    @JvmField val scope: CoroutineScope,
    @JvmField val state1: State<*>,
    @JvmField val cache: ServerReadCache,
    @JvmField val state2: MutableState<*>,
    @JvmField val state3: MutableState<*>,
    @JvmField val text1: String,
    @JvmField val rows: ServerPagedRows,
    @JvmField val state4: MutableState<*>,
    @JvmField val state5: MutableState<*>,
    @JvmField val state6: MutableState<*>,
    @JvmField val state7: MutableState<*>,
    @JvmField val state8: MutableState<*>,
    @JvmField val state9: MutableState<*>,
    @JvmField val state10: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Each call reuses the same stored references and returns the target's result unchanged,
        // and this argument order must stay matched to the target's parameter list, since most of
        // the values are state holders.
        return ServerBusinessScreensKt.lambda7(state, session, text, function, scope, state1, cache, state2, state3, text1, rows, state4, state5, state6, state7, state8, state9, state10)
    }
}
