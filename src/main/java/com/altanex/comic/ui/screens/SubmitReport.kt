/*
 * Posts a report payload to the client reports endpoint and parses the reply as JSON. It then
 * checks that the reply still belongs to the same server and profile. The form state is cleared
 * and acceptance is signalled only on success. Any failure throws to the caller.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.ShareFeedback
import org.json.JSONObject

private suspend fun submitReport(
    server: ServerSession,
    context: Context,
    payload: JSONObject,
    reportId: MutableState<String>,
    reportText: MutableState<String>,
    reportKey: MutableState<String>,
    reportSignature: MutableState<String>,
    showComments: MutableState<Boolean>,
    error: MutableState<String>
) {
    // The server URL, profile id and feedback scope are read before the request, so they can be
    // compared afterwards and feedback goes to the scope active at submission.
    val serverBaseUrl = server.baseUrl
    val profileScope = server.profile?.optString("id")
    val feedbackScope = ShareFeedback.scopeKey(context)
    val reportResult = JSONObject(server.request("/api/client/reports", "POST", payload))
    // The response is dropped if the server or the signed-in profile changed while the request ran.
    if (serverBaseUrl != server.baseUrl || profileScope != server.profile?.optString("id")) {
        kotlin.error("连接或登录状态已改变，请重新操作")
    }
    val reportIdValue = reportResult.optString("id")
    // A reply without an id throws before any state is touched, so the user's report stays in the
    // form for a retry.
    if (reportIdValue.isBlank()) kotlin.error("暂未收到举报回执，请重试")
    reportId.value = ""
    reportText.value = ""
    reportKey.value = ""
    reportSignature.value = ""
    showComments.value = false
    error.value = ""
    ShareFeedback.reportAccepted(context, feedbackScope)
}
