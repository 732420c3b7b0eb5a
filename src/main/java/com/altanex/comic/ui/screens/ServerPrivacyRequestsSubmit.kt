/*
 * Posts the request body. On success it clears the description, key and signature, keeps the reply
 * as the receipt, and prepends that reply to the pager before refreshing. Any other failure sets
 * errorState, and busyState is cleared in every outcome.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun submitPrivacyRequest(
    session: ServerSession,
    body: JSONObject,
    pager: ServerPagedRows,
    owner: String,
    descriptionState: MutableState<String>,
    keyState: MutableState<String>,
    signatureState: MutableState<String>,
    receiptState: MutableState<JSONObject?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    try {
        current(session, owner)
        val result = JSONObject(session.request("/api/client/privacy-requests", "POST", body))
        current(session, owner)
        descriptionState.value = ""
        keyState.value = ""; signatureState.value = ""
        receiptState.value = result
        pager.prependRow(result); pager.refresh()
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown as an error.
        throw e
    } catch (e: Exception) {
        // The fixed message is used only when the exception has none.
        errorState.value = e.message ?: "提交未确认，请重试；相同内容会沿用本次请求编号"
    } finally {
        busyState.value = false
    }
}
