/*
 * Renders a confirm button whose click checks two input fields and, depending on mode, either
 * updates the session's phone number or stores a SHA-256 hash of a new password. Errors are
 * written to message, and success is reported through onComplete.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.ProActionButton
import java.security.MessageDigest

private class AccountSecurityConfirmAction(
    private val mode: String,
    private val first: MutableState<String>,
    private val second: MutableState<String>,
    private val message: MutableState<String>,
    private val session: VirtualSession,
    private val onComplete: (String) -> Unit
) {
    @Composable
    operator fun invoke() {
        val label = "确认$mode"
        ProActionButton(label, {
            if (mode == "更换手机号") {
                // The phone must be 11 digits starting with 1 and then a digit from 3 to 9, e.g.
                // 13912345678, and the code must equal 123456.
                if (first.value.matches(Regex("^1[3-9][0-9]{9}$")) && second.value == "123456") {
                    session.sendCode(first.value)
                    // A null or empty login result counts as success; any other text stays in
                    // message as the error.
                    message.value = session.login(first.value, second.value, true).orEmpty()
                    if (message.value.isEmpty()) onComplete("虚拟手机号已更新")
                } else {
                    message.value = "请输入正确手机号和演示验证码123456"
                }
            } else {
                if (first.value.length >= 8 && first.value == second.value) {
                    // Hashes the password's UTF-8 bytes and hex-encodes each byte as two digits,
                    // giving a 64-character string.
                    val hash = MessageDigest.getInstance("SHA-256")
                        .digest(first.value.toByteArray())
                        .joinToString("") { "%02x".format(it) }
                    session.setting("virtualPasswordHash", hash)
                    onComplete("虚拟密码已更新")
                } else {
                    message.value = "密码至少8位，且两次输入须一致"
                }
            }
        }, enabled = first.value.isNotBlank() && second.value.isNotBlank())
    }
}
