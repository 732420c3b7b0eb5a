/*
 * Captures a credit task, its transaction list and the screen's mutable state holders, then
 * replays them into a LazyListScope through virtualCreditLazyContent. The state objects are
 * references shared with whoever built this class, so writes made inside the list content show up
 * on that owner's next read.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.model.VirtualTask

internal class VirtualFlowScreensLambda19(
    private val task: VirtualTask,
    private val list: List<VirtualTransaction>,
    private val enabled: Boolean,
    private val asset: LocalAsset,
    private val state: MutableState<Boolean>,
    private val state1: MutableState<Comic?>,
    private val state2: MutableLongState,
    private val state3: MutableState<String>,
    private val state4: MutableIntState,
    private val state5: MutableState<Boolean>,
    private val state6: MutableState<String>,
    private val session: VirtualSession,
    private val onRequest: (Comic?) -> Unit,
) : Function1<LazyListScope?, Unit> {
    override fun invoke(lazyListScope: LazyListScope?) {
        // The scope may be null, and it is passed on unchecked as the last argument.
        virtualCreditLazyContent(task, list, enabled, asset, state, state1, state2, state3, state4, state5, state6, session, onRequest, lazyListScope)
    }
}
