/*
 * Works the same way as ServerContentEarlyReturnRecompose but forwards to recomposeServerContent.
 * It keeps the same sixteen values in the same order.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composer

class ServerContentRecompose(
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
     * The arguments must stay in the target's parameter order. Composer and flags go last, so a
     * swapped field would pass a value to the wrong parameter.
     */
    override fun invoke(composer: Composer, flags: Int) {
        return recomposeServerContent(value, firstAction, secondAction, thirdAction, firstHandler, fourthAction, fifthAction, secondHandler, thirdHandler, sixthAction, flag, fourthHandler, fifthHandler, changed, changed1, defaults, composer, flags)
    }
}
