/*
 * Binds a coroutine scope and a snackbar host state into a one-argument callback that takes the
 * message text.
 */
package com.altanex.comic.ui

private class AltaNexAccountShowMessage(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val snackbarHostState: androidx.compose.material3.SnackbarHostState,
) : Function1<String, Unit> {
    /**
     * Each call sends the same scope and host state, together with the new text message, to
     * altaNexAccountShowMessage.
     */
    override fun invoke(message: String) = altaNexAccountShowMessage(scope, snackbarHostState, message)
}
