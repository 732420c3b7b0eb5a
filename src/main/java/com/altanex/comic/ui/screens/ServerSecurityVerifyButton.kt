/*
 * Renders the identity-verification button. Through action, which is given the shared busy and
 * message states, it posts the current challenge id and code to the reauth endpoint. On success it
 * stores the returned proof and resets the challenge, code and countdown states that it shares
 * with the code-request button. The button is enabled only when not busy, the challenge is
 * non-blank and the code has exactly six characters.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.ProActionButton
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
private fun LazyItemScope.ServerSecurityVerifyButton(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    scope: CoroutineScope,
    server: ServerSession,
    accountKey: String,
    challenge: MutableState<String>,
    code: MutableState<String>,
    proof: MutableState<String>,
    remaining: MutableIntState
) {
    ProActionButton(
        text = if (busy.value) "正在验证…" else "验证身份",
        onClick = remember(
            busy,
            message,
            scope,
            server,
            accountKey,
            challenge,
            code,
            proof,
            remaining
        ) {
            {
                action(
                    scope = scope,
                    busy = busy,
                    message = message,
                    server = server,
                    accountKey = accountKey
                ) {
                    // The response string is parsed as a JSON object, and a missing "proof" key
                    // makes getString throw, so none of the state updates below run.
                    val data = JSONObject(
                        server.request(
                            path = "/api/client/me/reauth",
                            method = "POST",
                            body = JSONObject().put("challengeId", challenge.value)
                                .put("code", code.value)
                        )
                    )
                    val newProof = data.getString("proof")
                    // The proof is assigned only after checkAccount returns, so the proof and the
                    // cleared challenge, code and countdown are all written together, or none of
                    // them are if an earlier step throws.
                    checkAccount(server, accountKey)
                    proof.value = newProof
                    challenge.value = ""
                    code.value = ""
                    remaining.intValue = 0
                }
            }
        },
        enabled = !busy.value && challenge.value.isNotBlank() && code.value.length == 6
    )
}
