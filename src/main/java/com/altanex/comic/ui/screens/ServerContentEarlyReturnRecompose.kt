/*
 * Wraps sixteen stored arguments as a (Composer, Int) function, so that a caller holding only a
 * composer and a flag word can run recomposeServerContentEarlyReturn again with the same values.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composer

class ServerContentEarlyReturnRecompose(
    private val value: Int,
    private val firstAction: Function0<*>,
    private val secondAction: Function0<*>,
    private val thirdAction: Function0<*>,
    private val firstHandler: Function1<*, *>,
    private val fourthAction: Function0<*>,
    private val fifthAction: Function0<*>,
    private val secondHandler: Function1<*, *>,
    private val thirdHandler: Function1<*, *>,
    private val sixthAction: Function0<*>,
    private val flag: Boolean,
    private val fourthHandler: Function1<*, *>,
    private val fifthHandler: Function1<*, *>,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int
) : (Composer, Int) -> Unit {
    /**
     * The stored values are passed in constructor order, with composer and flags added last, so
     * any change to the field order must match that function's parameter list.
     */
    override fun invoke(composer: Composer, flags: Int) {
        return recomposeServerContentEarlyReturn(value, firstAction, secondAction, thirdAction, firstHandler, fourthAction, fifthAction, secondHandler, thirdHandler, sixthAction, flag, fourthHandler, fifthHandler, changed, changed1, defaults, composer, flags)
    }
}
