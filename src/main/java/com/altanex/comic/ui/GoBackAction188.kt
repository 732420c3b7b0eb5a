/*
 * Wraps goBack as a no-argument () -> Unit, capturing five MutableState holders so a screen can
 * trigger it without holding them. The call gets the holders themselves, so goBack reads and
 * writes live state. The leading 0 is the arity and must match invoke's empty parameter list.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// Function reference to the goBack callback of AltaNexAccountApp.
internal class GoBackAction188(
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
     * Fields go in constructor order. serverWorkId, communityWorkEntry and serverCreatorId share
     * the type MutableState<String?>, so swapping any two would still compile but hand goBack the
     * wrong state.
     */
    override fun invoke() =
        altaNexAccountGoBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
