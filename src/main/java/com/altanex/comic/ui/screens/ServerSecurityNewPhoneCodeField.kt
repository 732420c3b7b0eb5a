/*
 * Renders the input field for the code sent to the new number, and disables it while busy.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.ServerSecurityNewPhoneCodeField(
    code: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // Input is cut down to at most six digits, so "12a3456789" becomes "123456".
    AccountFormField(
        value = code.value,
        onChange = remember(code) { { code.value = it.filter(Char::isDigit).take(6) } },
        label = "新号码验证码",
        enabled = !busy.value,
        true
    )
}
