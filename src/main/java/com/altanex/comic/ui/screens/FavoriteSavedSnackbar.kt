/*
 * Shows the favorite-saved confirmation and suspends until the snackbar is dismissed.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showFavoriteSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("收藏成功")
}
