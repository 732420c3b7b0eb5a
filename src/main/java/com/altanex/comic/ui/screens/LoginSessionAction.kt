/*
 * Bundles a VirtualSession, a completion callback and five mutable states into a no-argument
 * function object that can be passed around as a plain callback.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.model.VirtualSession

class LoginSessionAction(
    private val session: VirtualSession,
    private val onDone: () -> Object?,
    private val stateA: MutableState<Object?>,
    private val stateB: MutableState<Object?>,
    private val stateC: MutableState<Object?>,
    private val stateD: MutableState<Object?>,
    private val stateE: MutableState<Object?>
) : () -> Object? {
    /**
     * Each call forwards the values captured at construction to loginSessionAction, so every later
     * call sees the same state holders.
     */
    override fun invoke() = loginSessionAction(
        session,
        onDone,
        stateA,
        stateB,
        stateC,
        stateD,
        stateE
    )
}
