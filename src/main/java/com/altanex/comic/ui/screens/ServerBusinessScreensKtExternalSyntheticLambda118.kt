/*
 * Stores twenty-seven captured values, among them a session, paged rows, a read cache, a coroutine
 * scope and many state holders, and passes them on together with one incoming argument that must
 * be a JSONObject or null. The fields are read-only references, so every call gets the same holder
 * objects even when what they hold has changed.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Holds the captured values of a screen callback and forwards them with the received JSON object.
class ServerBusinessScreensKtExternalSyntheticLambda118(
    @JvmField val session: ServerSession,
    @JvmField val rows: ServerPagedRows,
    @JvmField val state: MutableState<*>,
    @JvmField val state1: MutableState<*>,
    @JvmField val state2: MutableState<*>,
    @JvmField val text: String,
    @JvmField val cache: ServerReadCache,
    @JvmField val text1: String,
    @JvmField val state3: MutableState<*>,
    @JvmField val state4: MutableState<*>,
    @JvmField val state5: MutableState<*>,
    @JvmField val state6: MutableState<*>,
    @JvmField val state7: MutableState<*>,
    @JvmField val state8: MutableState<*>,
    @JvmField val state9: MutableState<*>,
    @JvmField val state10: MutableState<*>,
    @JvmField val state11: MutableState<*>,
    @JvmField val state12: MutableState<*>,
    @JvmField val state13: MutableState<*>,
    @JvmField val state14: MutableState<*>,
    @JvmField val state15: MutableState<*>,
    @JvmField val state16: MutableState<*>,
    @JvmField val scope: CoroutineScope,
    @JvmField val state17: MutableState<*>,
    @JvmField val state18: MutableState<*>,
    @JvmField val state19: State<*>,
    @JvmField val state20: MutableState<*>
) : Function1<Any?, Any?> {

    /**
     * The parameter is typed Any? so the object can serve as a Function1, and the real type check
     * happens in the cast below.
     */
    override fun invoke(o: Any?): Any? {
        // The cast to JSONObject? lets null through as null but throws ClassCastException for any
        // other type, and the received object goes last, after every field in constructor order.
        return ServerBusinessScreensKt.lambda118(session, rows, state, state1, state2, text, cache, text1, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, scope, state17, state18, state19, state20, o as JSONObject?)
    }
}
