/*
 * Builds the rows of the feedback screen's list and submits feedback for the logged-in account.
 * The row builder always adds the header, input, contact and preview rows, and adds the login
 * prompt, contact card and error banner only when the session or state calls for them. Small
 * accessors read and write the MutableState holders that the rows and the submit path share.
 * Submission builds a JSON request from the trimmed fields and uses a payload string that includes
 * the attachments to decide whether to issue a new request id. It then marks the screen as
 * submitting, clears the error and launches submitRequest on the given scope.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

// Part 5 of 11 of the ServerAccountScreensKt class. It holds the
// feedback screen's state readers and writers, the account check, and the
// helpers that build the feedback list and submit the request.
// Used here, declared in other parts:
//   internal fun writeError(state: MutableState<String>, value: String)
//   internal fun writeRequestId(state: MutableState<String>, value: String)
//   internal fun writeLastPayload(state: MutableState<String>, value: String)
//   suspend fun submitRequest(...)

@Suppress("LongParameterList")
private fun LazyListScope.feedbackItems(
    session: ServerSession,
    onBack: () -> Unit,
    submitting: MutableState<Boolean>,
    onLoginClick: () -> Unit,
    category: MutableState<String>,
    contact: MutableState<String>,
    body: MutableState<String>,
    attachments: MutableState<List<String>>,
    lastPayload: MutableState<String>,
    error: MutableState<String>,
    lazyColumn: LazyListScope,
) {
    lazyColumn.item {
        feedbackHeader(onBack, submitting)
    }
    // The login prompt row is only added for a logged-out session. The rows after it are added in
    // either case.
    if (!session.loggedIn) {
        lazyColumn.item {
            loginPrompt(onLoginClick)
        }
    }
    lazyColumn.item {
        inputFields(category, contact)
    }
    lazyColumn.item {
        contactFields(body, contact, attachments)
    }
    lazyColumn.item {
        previewFields(lastPayload, contact)
    }
    // The contact info card only appears once the body holds some non-whitespace text.
    if (readText(body).isNotBlank()) {
        lazyColumn.item {
            ContactInfoCard()
        }
    }
    // An empty or whitespace-only error adds no banner, so writing "" to error hides it.
    if (readErrorText(error).isNotBlank()) {
        lazyColumn.item {
            errorBanner(error)
        }
    }
}

/**
 * These accessors only read or write the value of the given MutableState, with no checks or
 * conversion.
 */
private fun readRequestId(requestId: MutableState<String>) = requestId.value

private fun readLastPayload(lastPayload: MutableState<String>) = lastPayload.value

internal fun readText(text: MutableState<String>) = text.value

internal fun readContactText(contact: MutableState<String>) = contact.value

internal fun readCategoryText(category: MutableState<String>) = category.value

internal fun readAttachments(attachments: MutableState<List<String>>) = attachments.value

internal fun readSubmitting(submitting: MutableState<Boolean>) = submitting.value

internal fun writeSubmitting(submitting: MutableState<Boolean>, value: Boolean) {
    submitting.value = value
}

internal fun readErrorText(error: MutableState<String>) = error.value

private fun readRetryPending(retryPending: MutableState<Boolean>) = retryPending.value

internal fun writeRetryPending(retryPending: MutableState<Boolean>, value: Boolean) {
    retryPending.value = value
}

internal fun readTitleText(text: MutableState<String>) = text.value

// True while the session is still logged in to the account identified by the given key.
internal fun currentAccount(session: ServerSession, account: String): Boolean =
    session.loggedIn &&
        account == session.baseUrl + "|" + (session.profile?.optString("id").orEmpty()) + "|" + session.readCacheEpoch

/**
 * Throws IllegalStateException when currentAccount is false. A logout, a different profile id, a
 * different base URL or a new cache epoch all cause this. For example, a key of "srv|7|3" fails
 * once the epoch becomes 4. A session with no profile builds its key with an empty id, as in
 * "srv||3".
 */
internal fun checkAccount(session: ServerSession, account: String) {
    check(currentAccount(session, account)) { "登录账号已改变，请重新操作" }
}

private fun submitFeedback(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    category: MutableState<String>,
    body: MutableState<String>,
    contact: MutableState<String>,
    attachments: MutableState<List<String>>,
    lastPayload: MutableState<String>,
    requestId: MutableState<String>,
    error: MutableState<String>,
    account: String,
    session: ServerSession,
    statusMessage: MutableState<String>,
    context: Context,
) {
    // A second submit while one is in flight returns here and changes no state.
    if (readSubmitting(submitting)) return
    val request = JSONObject()
        .put("category", readCategoryText(category).trim())
        .put("body", readText(body).trim())
        .put("contact", readContactText(contact).trim())
    // Attachments go only into a copy made by parsing request's text, so request itself is sent
    // without them. Changing an attachment still changes payload and forces a new id.
    val payload = JSONObject(request.toString()).put("attachments", JSONArray(readAttachments(attachments))).toString()
    // A new request id is only issued when the payload changed, so resubmitting the same feedback reuses it.
    if (payload != readLastPayload(lastPayload) || readRequestId(requestId).isBlank()) {
        writeLastPayload(lastPayload, payload)
        writeRequestId(requestId, UUID.randomUUID().toString())
    }
    val currentRequestId = readRequestId(requestId)

    // toList snapshots the attachments, so edits made after launch do not change what this request
    // sends.
    val retainedAttachments = readAttachments(attachments).toList()
    // Submitting is set and the old error cleared before launch, so the guard above already holds
    // for the next tap.
    writeSubmitting(submitting, true)
    writeError(error, "")
    scope.launch {
        // The state holders are passed along so the request can update the body, attachments,
        // error, id, payload and submitting flag.
        submitRequest(
            retainedAttachments,
            account,
            session,
            request,
            currentRequestId,
            statusMessage,
            context,
            body,
            attachments,
            error,
            requestId,
            lastPayload,
            submitting,
        )
    }
}
