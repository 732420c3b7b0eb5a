/*
 * Captures a string, eight callbacks and two integers for a composable and passes them on,
 * together with the composer and an Int, each time the object is called.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composer

// Holds the captured arguments of a composable and recomposes it with the given composer.
class ServerBusinessScreensKtExternalSyntheticLambda58(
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
        // Fields and the two cast arguments go out in declaration order, and the nullable casts
        // let null through while rejecting other types with ClassCastException.
        return ServerBusinessScreensKt.lambda58(text, function, function1, function2, function3, function4, function5, function6, function7, mask, mask1, o as Composer?, o1 as Int?)
    }
}
