/*
 * Asks the server to start a verification for the stored request id. It saves the returned id and
 * h5Url into state, sets a notice, then opens that URL through openVerification.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal suspend fun requestVerification(
    server: ServerSession, verificationRequestState: MutableState<String>,
    identity: String,
    verificationState: MutableState<String>, verificationURLState: MutableState<String>,
    noticeState: MutableState<String>,
    context: Context,
) {
    val response = server.request(
        "/api/client/ark-assets/verification",
        "POST",
        JSONObject().put("requestId", verificationRequestState.value),
    )
    val row = JSONObject(response)
    checkIdentity(server, identity)
    verificationState.value = row.optString("id")
    verificationURLState.value = row.optString("h5Url")
    noticeState.value = "请在官方页面完成本人授权，返回后由服务器核验结果"
    // The URL is read from the state set just above, so it is the one this call received.
    openVerification(context, verificationURLState)
}
