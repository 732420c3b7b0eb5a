/*
 * Binds a coroutine scope and snackbar host to showMessage, giving a function object that takes
 * only the message text.
 */
package com.altanex.comic.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

private class ShowMessageRef248(
    private val scope: CoroutineScope, 
    private val snackbarHostState: SnackbarHostState
) : (String) -> Unit {
    override fun invoke(message: String) = showMessage(
        scope, 
        snackbarHostState, 
        message
    )
}
