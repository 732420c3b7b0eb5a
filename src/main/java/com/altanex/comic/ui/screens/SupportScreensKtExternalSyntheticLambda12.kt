/*
 * Stores an action and four mutable states as a LazyListScope content block; invoking it passes
 * them, followed by the scope, to supportScreensListContent12.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

class SupportScreensKtExternalSyntheticLambda12(
    val action: () -> Unit,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        supportScreensListContent12(action, firstState, secondState, thirdState, fourthState, scope)
    }
}
