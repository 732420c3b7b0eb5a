/*
 * Turns showMessage into a (String) -> Unit by capturing a CoroutineScope and a SnackbarHostState.
 * The leading 1 is the arity and must match invoke's single message parameter.
 */
package com.altanex.comic.ui

import androidx.compose.material3.SnackbarHostState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope

// Function reference to the showMessage callback of AltaNexAccountApp.
internal class ShowMessageAction221(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "showMessage",
    "AltaNexAccountApp\$showMessage(Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/material3/SnackbarHostState;Ljava/lang/String;)V",
    0
), (String) -> Any? {
    /**
     * Every message from this instance is forwarded with the same scope and host state captured at
     * construction, so all of them go to one snackbar host.
     */
    override fun invoke(message: String) =
        altaNexAccountShowMessage(scope, snackbarHostState, message)
}
