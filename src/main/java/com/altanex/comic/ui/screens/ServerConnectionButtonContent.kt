/*
 * Wraps the server-address save button: clicking it passes the current URL text to the session,
 * closes the dialog on success, and stores any failure message in the shared error state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.comicBlue

internal class ServerConnectionButtonContent(
    private val server: ServerSession,
    private val url: MutableState<String>,
    private val show: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    @Composable
    fun Content() {
        // The callback is remembered per server and reads url.value only at click time. Typing
        // into the address field therefore needs no new lambda.
        val connect: () -> Unit = remember(server) {
            {
                runCatching {
                    server.configure(url.value)
                    // Runs only if configure returned normally. On an exception, show stays true
                    // so the dialog remains open, and error holds the message (or an empty
                    // string).
                    show.value = false
                }.onFailure { error.value = it.message.orEmpty() }
            }
        }
        TextButton(onClick = connect) {
            Text(
                text = "保存",
                color = comicBlue,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}
