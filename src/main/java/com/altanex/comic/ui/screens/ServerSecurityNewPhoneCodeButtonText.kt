/*
 * Labels the resend-code button. A remaining value of 42 gives text starting with 42s, and zero or
 * below shows the send-code prompt instead.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import com.altanex.comic.ui.theme.Cyan

internal class ServerSecurityNewPhoneCodeButtonText constructor(private val remaining: MutableIntState) {
            @Composable
            fun invoke(rowScope: RowScope) {
              Text(
                            text = if (remaining.value > 0) "${remaining.value}s 后可重发" else "发送新号码验证码",
                            color = Cyan
                        )
            }
        }
