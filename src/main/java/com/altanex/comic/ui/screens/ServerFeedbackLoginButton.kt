/*
 * Shows a single action button that forwards taps to onLogin.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import com.altanex.comic.ui.components.ProActionButton

@Composable
internal fun ServerFeedbackLoginButton(onLogin: () -> Unit) {
    ProActionButton("登录后提交反馈", onLogin)
}
