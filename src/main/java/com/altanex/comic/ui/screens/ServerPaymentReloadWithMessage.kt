/*
 * Quietly reloads the payment state, turning any non-cancellation failure into a user-facing
 * message on the state instead of throwing.
 */
package com.altanex.comic.ui.screens

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class ServerPaymentReloadWithMessage(
    private val state: ServerPaymentEntryState
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            state.reload(false)
        } catch (exception: CancellationException) {
            // Cancellation must propagate; other failures are shown to the user.
            throw exception
        } catch (exception: Exception) {
            // Falls back to a fixed retry prompt when the exception has no message.
            state.message = exception.message ?: "方案暂未确认，请重试"
        }
    }
}
