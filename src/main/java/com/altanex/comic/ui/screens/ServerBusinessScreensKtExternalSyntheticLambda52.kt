/*
 * Captures what is needed to fill a lazy list, among them a string, a list, paged rows, a session,
 * a coroutine scope, state holders and the onRetry and requestMore callbacks, and passes them on
 * when the object is called with the list scope.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope

// Holds the captured values of a list builder and forwards them with the list scope.
class ServerBusinessScreensKtExternalSyntheticLambda52(
    @JvmField val text: String,
    @JvmField val list: List<*>,
    @JvmField val state: MutableState<*>,
    @JvmField val rows: ServerPagedRows,
    @JvmField val flag: Boolean,
    @JvmField val state1: MutableState<*>,
    @JvmField val state2: MutableState<*>,
    @JvmField val scope: CoroutineScope,
    @JvmField val session: ServerSession,
    @JvmField val function: Function1<*, *>,
    @JvmField val locale: MutableState<*>,
    @JvmField val onRetry: Function0<*>,
    @JvmField val requestMore: Function0<*>
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        // The scope arrives untyped and is cast to LazyListScope?, so null is passed on and any
        // other type throws ClassCastException.
        return ServerBusinessScreensKt.lambda52(text, list, state, rows, flag, state1, state2, scope, session, function, locale, onRetry, requestMore, o as LazyListScope?)
    }
}
