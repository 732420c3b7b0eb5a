/*
 * Collects an attachment id for each selected path, then posts the feedback body with those ids
 * and the submission key. Ids are cached in a JSON string keyed by "account:path", so a retry
 * reuses uploads that already finished. checkAccount runs after each suspending call, so the work
 * stops if the account changed. currentAccount decides whether the error and finally paths may
 * write UI state. On success, the form, the cache and the request key and signature are cleared.
 */
package com.altanex.comic.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSession

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun submitServerFeedback(
    server: ServerSession,
    accountKey: String,
    context: Context,
    selectedAttachments: List<String>,
    uploadedAttachments: MutableState<String>,
    body: MutableState<String>,
    attachments: MutableState<List<String>>,
    submitFeedbackBody: JSONObject,
    submissionKey: String,
    requestKey: MutableState<String>,
    requestSignature: MutableState<String>,
    message: MutableState<String>,
    submitting: MutableState<Boolean>,
    checkAccount: () -> Unit,
    currentAccount: () -> Boolean,
) {
    try {
        checkAccount()
        val uploadedMap = JSONObject(uploadedAttachments.value)
        val seqs = JSONArray()
        for (path in selectedAttachments) {
            // Attachments already uploaded for this account are reused instead of uploading again.
            val key = "$accountKey:$path"
            // optString gives an empty string for a missing key, so a blank value means the path
            // needs uploading. Each new id is written back to uploadedAttachments right away. If
            // the third of three uploads fails, a retry uploads only that one. Example: account
            // "a" and path "p" give key "a:p".
            val seq = uploadedMap.optString(key).takeIf { it.isNotBlank() }
                ?: server.uploadAttachment(context, path).also { uploaded ->
                    checkAccount()
                    uploadedMap.put(key, uploaded)
                    uploadedAttachments.value = uploadedMap.toString()
                }
            seqs.put(seq)
        }
        checkAccount()
        // put changes the caller's submitFeedbackBody in place, adding the collected ids and the
        // request key before sending.
        val response = JSONObject(server.request("/api/client/feedback", "POST", submitFeedbackBody.put("attachments", seqs).put("requestKey", submissionKey)))
        checkAccount()
        body.value = ""
        attachments.value = emptyList()
        // The cache resets to "{}" rather than "", because the next call parses it with
        // JSONObject.
        uploadedAttachments.value = "{}"
        val ticketNo = response.optString("ticket_no")
        message.value = "工单已受理${ticketNo.takeIf { it.isNotBlank() }?.let { "：$it" }.orEmpty()}。可在工单记录中查看处理进度与回复。"
        requestKey.value = ""
        requestSignature.value = ""
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so that a cancelled coroutine never shows a failure message.
        throw exception
    } catch (exception: Exception) {
        // ensureActive throws if the job was cancelled while another exception was in flight,
        // which skips the message write.
        currentCoroutineContext().ensureActive()
        if (currentAccount()) {
            message.value = exception.message ?: "提交失败，请重试"
        }
    } finally {
        // submitting is reset only while the same account is current, leaving state for a new
        // account untouched.
        if (currentAccount()) submitting.value = false
    }
}
