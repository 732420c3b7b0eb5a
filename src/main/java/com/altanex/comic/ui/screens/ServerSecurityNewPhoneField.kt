/*
 * Renders the new-phone-number field, editable only while not busy, and makes every edit discard
 * the current challenge and code.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.ServerSecurityNewPhoneField(
    phone: MutableState<String>,
    challenge: MutableState<String>,
    code: MutableState<String>,
    busy: MutableState<Boolean>
) {
    AccountFormField(
        value = phone.value,
        onChange = remember(phone, challenge, code) {
            {
                // Keeps only digits and at most 11 of them, so "+86 138" becomes "86138". The
                // challenge and code are cleared so that neither carries over from the earlier
                // number.
                phone.value = it.filter(Char::isDigit).take(11)
                challenge.value = ""
                code.value = ""
            }
        },
        label = "新手机号",
        enabled = !busy.value,
        true
    )
}
