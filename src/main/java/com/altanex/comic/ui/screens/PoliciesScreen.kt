/*
 * The policies page opened from sign-in, settings and checkout: shows the published user
 * agreement or privacy policy. body names the policy by key ("user", "privacy") or by title.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun PoliciesScreen(onBack: () -> Unit, body: String? = null) {
    val section = when (body) {
        null, "", "user", "agreement", "用户协议" -> "用户协议"
        "privacy", "隐私政策" -> "隐私政策"
        else -> body
    }
    ServerPoliciesScreen(onBack, section)
}
