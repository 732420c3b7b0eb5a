/*
 * Logs the user out through the server or virtual session and then shows a snackbar reporting
 * success or a local-only logout.
 */
package com.altanex.comic.ui

import androidx.compose.material3.SnackbarHostState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.VirtualSession
import java.util.concurrent.CancellationException

internal suspend fun logoutAccount(server: ServerSession, virtual: VirtualSession, snackbarHostState: SnackbarHostState) {
    // The message comes from the try expression: the success text if logout returns, or the
    // fallback text if it throws.
    val message = try {
        if (server.enabled) {
            server.logout()
        } else {
            virtual.logout()
        }
        "已退出当前账号"
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation stops this function instead of becoming the failure
        // message.
        throw error
    } catch (error: Exception) {
        "本机已退出；服务器退出未确认，请检查网络，旧登录信息不会恢复"
    }
    // Reached only when not cancelled, after either branch.
    snackbarHostState.showSnackbar(message)
}
