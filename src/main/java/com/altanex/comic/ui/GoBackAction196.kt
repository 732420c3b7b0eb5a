/*
 * Packages goBack as a () -> Unit closed over five MutableState holders, so UI code only needs the
 * callback. goBack gets the holders, not snapshots, so its reads and writes hit live state. The
 * first super argument, 0, is the arity and must match invoke's zero parameters.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// Function reference to the goBack callback of AltaNexAccountApp.
internal class GoBackAction196(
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
     * The order follows the constructor. The three String? state fields share one type, so
     * exchanging serverWorkId, communityWorkEntry or serverCreatorId would compile yet pass goBack
     * the wrong state.
     */
    override fun invoke() =
        altaNexAccountGoBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
