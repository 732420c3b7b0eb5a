/*
 * Captures the arguments of a composable, which are a pager state, a list, two strings, six
 * callbacks, a Modifier, two booleans and three integers, and passes them back in, together with
 * the composer, each time the object is called.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Holds the captured arguments of a composable and recomposes it with the given composer.
class ServerBusinessScreensKtExternalSyntheticLambda27(
    @JvmField val state: PagerState,
    @JvmField val list: List<*>,
    @JvmField val text: String,
    @JvmField val function: Function1<*, *>,
    @JvmField val function1: Function0<*>,
    @JvmField val function2: Function0<*>,
    @JvmField val function3: Function1<*, *>,
    @JvmField val function4: Function1<*, *>,
    @JvmField val modifier: Modifier,
    @JvmField val text1: String,
    @JvmField val flag: Boolean,
    @JvmField val function5: Function0<*>,
    @JvmField val flag1: Boolean,
    @JvmField val mask: Int,
    @JvmField val mask1: Int,
    @JvmField val mask2: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?): Any? {
        // The Composer and the Int are cast to nullable types and appended last, so null is
        // accepted and any other type throws ClassCastException.
        return ServerBusinessScreensKt.lambda27(state, list, text, function, function1, function2, function3, function4, modifier, text1, flag, function5, flag1, mask, mask1, mask2, o as Composer?, o1 as Int?)
    }
}
