/*
 * Stores twelve values captured from a screen, among them state holders, a session, a context, a
 * read cache and a coroutine scope, so a later call with no arguments can hand them all on at
 * once.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope

// Holds the captured values of a screen callback and forwards them when invoked.
class ServerBusinessScreensKtExternalSyntheticLambda110(
    @JvmField val state: MutableState<*>,
    @JvmField val session: ServerSession,
    @JvmField val text: String,
    @JvmField val context: Context,
    @JvmField val function: Function1<*, *>,
    @JvmField val cache: ServerReadCache,
    @JvmField val state1: State<*>,
    @JvmField val state2: MutableState<*>,
    @JvmField val scope: CoroutineScope,
    @JvmField val state3: MutableState<*>,
    @JvmField val state4: MutableState<*>,
    @JvmField val state5: MutableState<*>
) : Function0<Any?> {

    /**
     * Takes no input, so everything the target needs must come from the stored fields.
     */
    override fun invoke(): Any? {
        // Fields go out in constructor order, and because several share the type MutableState<*>,
        // only that order keeps each holder matched to its parameter.
        return ServerBusinessScreensKt.lambda110(state, session, text, context, function, cache, state1, state2, scope, state3, state4, state5)
    }
}
