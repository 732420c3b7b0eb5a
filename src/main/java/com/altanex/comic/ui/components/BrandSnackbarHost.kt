/*
 * Hosts snackbars from a SnackbarHostState and draws each one in the middle of the host's area
 * rather than in the default layout.
 */
package com.altanex.comic.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared SnackbarHost whose snackbars are centered and width-capped.
 */
@Composable
fun BrandSnackbarHost(state: SnackbarHostState) {
    SnackbarHost(state, snackbar = { data ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // On a wide screen, the snackbar is at most 500dp wide. On a narrow screen, the 16dp
            // side padding keeps it off the edges.
            Snackbar(data, modifier = Modifier.widthIn(max = 500.dp).padding(horizontal = 16.dp))
        }
    })
}
