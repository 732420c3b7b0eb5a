/*
 * Captures a toggle callback, an enabled flag and five mutable states as a no-argument function
 * object.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

class LoginToggleAction(
    private val onToggle: () -> Object?,
    private val enabled: Boolean,
    private val stateA: MutableState<Object?>,
    private val stateB: MutableState<Object?>,
    private val stateC: MutableState<Object?>,
    private val stateD: MutableState<Object?>,
    private val stateE: MutableState<Object?>
) : () -> Object? {
    /**
     * Each call forwards the captured values unchanged to loginToggleAction; the enabled flag is
     * fixed when the object is built.
     */
    override fun invoke() = loginToggleAction(
        onToggle,
        enabled,
        stateA,
        stateB,
        stateC,
        stateD,
        stateE
    )
}
