/*
 * Stores nineteen captured values for a later call with no arguments, among them three strings, a
 * boolean, a context, a session, a read cache, paged rows, a coroutine scope and ten state
 * holders. The same references are passed on every call, so repeated calls act on the same
 * holders, cache and scope.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope

// Holds the captured values of a screen callback and forwards them when invoked.
class ServerBusinessScreensKtExternalSyntheticLambda138(
    @JvmField val text: String,
    @JvmField val state: MutableState<*>,
    @JvmField val state1: State<*>,
    @JvmField val state2: MutableState<*>,
    @JvmField val session: ServerSession,
    @JvmField val text1: String,
    @JvmField val context: Context,
    @JvmField val state3: MutableState<*>,
    @JvmField val state4: MutableState<*>,
    @JvmField val flag: Boolean,
    @JvmField val cache: ServerReadCache,
    @JvmField val scope: CoroutineScope,
    @JvmField val state5: MutableState<*>,
    @JvmField val state6: MutableState<*>,
    @JvmField val text2: String,
    @JvmField val rows: ServerPagedRows,
    @JvmField val state7: MutableState<*>,
    @JvmField val state8: MutableState<*>,
    @JvmField val state9: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Arguments follow the constructor order exactly, and with ten state holders of similar
        // type, that order alone pairs each one with its parameter.
        return ServerBusinessScreensKt.lambda138(text, state, state1, state2, session, text1, context, state3, state4, flag, cache, scope, state5, state6, text2, rows, state7, state8, state9)
    }
}
