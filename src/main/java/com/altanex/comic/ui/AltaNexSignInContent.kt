/*
 * Shows LoginScreen with no first argument and passes onLogin through as the guest-preview action.
 * Each document link writes its own title string into policy.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.altanex.comic.ui.screens.LoginScreen

@Composable
internal fun AltaNexSignInContent(
    onLogin: () -> Unit,
    policy: MutableState<String?>,
    preferCarrierLogin: Boolean
) {
    LoginScreen(
        null,
        onGuestPreview = onLogin,
        onOpenAgreement = { policy.value = "用户协议" },
        preferCarrierLogin = preferCarrierLogin,
        onOpenPrivacy = { policy.value = "隐私政策" }
    )
}
