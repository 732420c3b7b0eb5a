package com.altanex.comic.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

// Bound reference to showMessage on the given snackbar host.
private class ShowMessageRef147(private val scope: CoroutineScope, private val snackbarHostState: SnackbarHostState) : (String) -> Unit { override fun invoke(message: String) { showMessage(scope, snackbarHostState, message) } }
