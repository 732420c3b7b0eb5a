/*
 * Deactivates the account. Inside action, it posts the proof and the typed confirmation to the
 * server. Then it runs checkAccount for accountKey, clears the stored identity and returns to
 * login through onLogin.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.ProActionButton
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ServerSecurityDeactivateItem(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    scope: CoroutineScope,
    server: ServerSession,
    accountKey: String,
    proof: MutableState<String>,
    confirmation: MutableState<String>,
    onLogin: () -> Unit,
) {
    // Enabled only when not busy and the confirmation equals the exact phrase, so a partial entry,
    // or one with extra spaces, cannot submit.
    ProActionButton("确认停用", {
        action(scope, busy, message, server, accountKey) {
            server.request(
                path = "/api/client/me/deactivate",
                method = "POST",
                body = JSONObject().put("proof", proof.value).put("confirmation", confirmation.value),
            );
            checkAccount(server, accountKey);
            // Clearing the identity and calling onLogin run only if the request and checkAccount
            // return without throwing.
            server.clearIdentity();
            onLogin();
        };
    }, enabled = busy.value.not() && confirmation.value == "确认停用账号");
}
