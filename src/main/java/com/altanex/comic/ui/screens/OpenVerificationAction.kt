/*
 * Forwards the current URL state to openVerification as a plain, non-suspending action.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

private fun openVerificationAction(context: Context, verificationURLState: MutableState<String>) {
    openVerification(context, verificationURLState)
}
