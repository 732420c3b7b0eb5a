/*
 * Renders a text button that discards the current verification attempt so a new one can be
 * started; it is disabled while busy.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun LazyItemScope.ServerSecurityResetButtonItem(
    proof: MutableState<String>,
    challenge: MutableState<String>,
    code: MutableState<String>,
    remaining: MutableIntState,
    busy: MutableState<Boolean>,
) {
    // Emptying challenge and code also disables the phone-change button, which needs a non-blank
    // challenge and a six-character code; remaining is reset to 0 along with them.
    TextButton(
        onClick = {
            // Drop the current verification so it can be requested again.
            proof.value = "";
            challenge.value = "";
            code.value = "";
            remaining.intValue = 0;
        },
        enabled = busy.value.not(),
        content = {
        Text("重新获取验证", color = Ink, fontWeight = FontWeight.Black);
    },
    );
}
