/*
 * Binds five MutableState holders into a no-argument () -> Unit that calls goBack, so a screen can
 * go back without holding them. Because the holders themselves are passed, each call sees current
 * values. The leading 0 is the arity and has to match invoke's empty parameter list.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// Function reference to the goBack callback of AltaNexAccountApp.
internal class GoBackAction193(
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
     * Argument order matches the constructor. serverWorkId, communityWorkEntry and serverCreatorId
     * are all MutableState<String?>, so mixing them up would still compile but give goBack the
     * wrong holder.
     */
    override fun invoke() =
        altaNexAccountGoBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination)
}
