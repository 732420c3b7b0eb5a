/*
 * Requests an SMS code for a number after a proof step, then stores the returned challenge and
 * starts the resend countdown.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession

internal suspend fun ServerLoginSendCodeAction(
    number: String,
    session: ServerSession,
    proof: String,
    phone: MutableState<String>,
    agreed: MutableState<Boolean>,
    challenge: MutableState<String>,
    remaining: MutableIntState,
    message: MutableState<String>,
) {
    // Throws IllegalStateException before any network call if the phone was edited after the
    // request began or the agreement was withdrawn.
    check(phone.value == number && agreed.value) {
        "手机号或协议状态已改变，请重新获取验证码"
    }
    challenge.value = session.sendCode(number, proof)
    // Setting remaining to 60 fails ServerLoginCodeButton's remaining == 0 check, disabling
    // resend.
    remaining.intValue = 60
    message.value = "短信已提交，请查收"
}
