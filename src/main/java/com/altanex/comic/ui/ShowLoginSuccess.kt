/*
 * Shows a snackbar saying either phone verification succeeded or virtual login succeeded,
 * depending on server.enabled.
 */
package com.altanex.comic.ui

import androidx.compose.material3.SnackbarHostState
import com.altanex.comic.data.ServerSession

internal suspend fun showLoginSuccess(snackbarHostState: SnackbarHostState, server: ServerSession) {
    snackbarHostState.showSnackbar(if (server.enabled) "手机号验证成功" else "虚拟登录成功")
}
