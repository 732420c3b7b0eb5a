/*
 * Turns goBack into a no-argument () -> Unit holding five MutableState references, so the caller
 * triggers it without seeing that state. Passing the holders means goBack always works on current
 * values. The leading 0 is the arity and must equal invoke's parameter count of zero.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// Function reference to the goBack callback of AltaNexAccountApp.
internal class GoBackAction199(
    private val backStack: MutableState<List<String>>,
    private val serverWorkId: MutableState<String?>,
    private val communityWorkEntry: MutableState<String?>,
    private val serverCreatorId: MutableState<String?>,
    private val destination: MutableState<Destination>
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "goBack",
    "AltaNexAccountApp\$goBack(Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V",
    0
), () -> Any? {
    /**
     * Arguments are forwarded in constructor order. serverWorkId, communityWorkEntry and
     * serverCreatorId are each MutableState<String?>, so a swap among them would type-check and
     * silently misroute values.
     */
    override fun invoke() =
        altaNexAccountGoBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
