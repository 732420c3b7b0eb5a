/*
 * Binds a coroutine scope and a snackbar host state into a one-argument callback that takes the
 * message text.
 */
package com.altanex.comic.ui

private class AltaNexAccountShowMessage(
    private val altaNexAccountShowMessageArg1: kotlinx.coroutines.CoroutineScope,
    private val altaNexAccountShowMessageArg2: androidx.compose.material3.SnackbarHostState,
) : Function1<String, Unit> {
    /**
     * Each call sends the same scope and host state, together with the new text p1, to
     * altaNexAccountShowMessage.
     */
    override fun invoke(p1: String) = altaNexAccountShowMessage(altaNexAccountShowMessageArg1, altaNexAccountShowMessageArg2, p1)
}
