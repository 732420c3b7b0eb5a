/*
 * Captures the arguments of a composable, which are a string, four callbacks, seven booleans, a
 * JSONObject, a Dp, a Modifier and three integers, and passes them back in each time the object is
 * called with a composer and an Int.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.json.JSONObject

// Holds the captured arguments of a composable and recomposes it with the given composer.
class ServerBusinessScreensKtExternalSyntheticLambda128(
    @JvmField val text: String,
    @JvmField val function: Function0<*>,
    @JvmField val function1: Function0<*>,
    @JvmField val function2: Function1<*, *>,
    @JvmField val function3: Function1<*, *>,
    @JvmField val flag: Boolean,
    @JvmField val flag1: Boolean,
    @JvmField val flag2: Boolean,
    @JvmField val json: JSONObject,
    @JvmField val flag3: Boolean,
    @JvmField val flag4: Boolean,
    @JvmField val flag5: Boolean,
    @JvmField val dp: Dp,
    @JvmField val flag6: Boolean,
    @JvmField val modifier: Modifier,
    @JvmField val mask: Int,
    @JvmField val mask1: Int,
    @JvmField val mask2: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Both parameters arrive untyped because the object serves as a Function2, and they are
     * appended after the eighteen stored fields.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        // Each cast targets a nullable type, so null passes through while a value of the wrong
        // type throws ClassCastException, and the target's result is returned as is.
        return ServerBusinessScreensKt.lambda128(text, function, function1, function2, function3, flag, flag1, flag2, json, flag3, flag4, flag5, dp, flag6, modifier, mask, mask1, mask2, o as Composer?, o1 as Int?)
    }
}
