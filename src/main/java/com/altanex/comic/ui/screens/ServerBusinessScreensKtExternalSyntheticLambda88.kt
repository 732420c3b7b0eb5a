/*
 * Captures a list, five booleans, two strings, two callbacks, a state holder and paged rows, and
 * passes them on when the object is called with a lazy staggered grid scope.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.runtime.MutableState

// Holds the captured values of a grid builder and forwards them with the grid scope.
class ServerBusinessScreensKtExternalSyntheticLambda88(
    @JvmField val list: List<*>,
    @JvmField val flag: Boolean,
    @JvmField val flag1: Boolean,
    @JvmField val function: Function3<*, *, *, *>,
    @JvmField val text: String,
    @JvmField val text1: String,
    @JvmField val function1: Function1<*, *>,
    @JvmField val flag2: Boolean,
    @JvmField val flag3: Boolean,
    @JvmField val state: MutableState<*>,
    @JvmField val rows: ServerPagedRows,
    @JvmField val flag4: Boolean
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        // The scope arrives untyped and is cast to LazyStaggeredGridScope?, so null passes through
        // while any other type throws ClassCastException.
        return ServerBusinessScreensKt.lambda88(list, flag, flag1, function, text, text1, function1, flag2, flag3, state, rows, flag4, o as LazyStaggeredGridScope?)
    }
}
