/*
 * Exposes goBack as a () -> Unit over five captured MutableState holders, so callers need no
 * access to them. goBack works on the live holders, not on values copied at construction. The
 * first constructor argument, 0, is the arity and must match invoke taking no parameters.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// Function reference to the goBack callback of AltaNexAccountApp.
internal class GoBackAction191(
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
     * Arguments keep constructor order. The three MutableState<String?> fields, serverWorkId,
     * communityWorkEntry and serverCreatorId, are interchangeable to the compiler, so a swap here
     * would compile and silently misroute state.
     */
    override fun invoke() =
        altaNexAccountGoBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
