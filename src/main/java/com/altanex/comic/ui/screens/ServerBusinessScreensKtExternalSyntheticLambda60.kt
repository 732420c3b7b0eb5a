/*
 * Has the same field layout as the lambda58 holder but calls ServerBusinessScreensKt.lambda60 with
 * a string, eight callbacks, two integers, the composer and an Int.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composer

// Holds the captured arguments of a composable and recomposes it with the given composer.
class ServerBusinessScreensKtExternalSyntheticLambda60(
    @JvmField val text: String,
    @JvmField val function: Function0<*>,
    @JvmField val function1: Function0<*>,
    @JvmField val function2: Function0<*>,
    @JvmField val function3: Function0<*>,
    @JvmField val function4: Function1<*, *>,
    @JvmField val function5: Function0<*>,
    @JvmField val function6: Function0<*>,
    @JvmField val function7: Function1<*, *>,
    @JvmField val mask: Int,
    @JvmField val mask1: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?): Any? {
        // The two holders differ only in their target, so a change to one holder's fields does not
        // carry over to the other.
        return ServerBusinessScreensKt.lambda60(text, function, function1, function2, function3, function4, function5, function6, function7, mask, mask1, o as Composer?, o1 as Int?)
    }
}
