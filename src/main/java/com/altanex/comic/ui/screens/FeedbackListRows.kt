/*
 * The rows the feedback list builder in ServerFeedbackRows.kt adds (header, login prompt,
 * category, body and contact fields, request preview, contact card, error banner) and its submit
 * step, which hands on to submitServerFeedback.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.DetailTopBar
import org.json.JSONObject

/** The list's top bar; back is refused while a submission runs. */
@Composable
internal fun feedbackHeader(onBack: () -> Unit, submitting: MutableState<Boolean>) {
    DetailTopBar("意见反馈", { if (!readSubmitting(submitting)) onBack() })
}

/** Shown to a logged-out session. */
@Composable
internal fun loginPrompt(onLoginClick: () -> Unit) {
    ProfilePanel(title = "登录后提交", action = "登录", onAction = onLoginClick) {
        ProfileText("反馈会跟随本人账号保存，登录后可在工单记录中查看回复。")
    }
}

/** The category field. */
@Composable
internal fun inputFields(category: MutableState<String>, contact: MutableState<String>) {
    ProfileField("反馈类型", readCategoryText(category), enabled = true) { category.value = it }
}

/** The description and contact fields, with the number of attachments picked. */
@Composable
internal fun contactFields(body: MutableState<String>, contact: MutableState<String>, attachments: MutableState<List<String>>) {
    ProfileField("问题描述", readText(body), enabled = true) { body.value = it }
    ProfileField("联系方式（选填）", readContactText(contact), enabled = true) { contact.value = it }
    if (readAttachments(attachments).isNotEmpty()) ProfileText("已选择 ${readAttachments(attachments).size} 张截图")
}

/** The last request sent, so a retry can be recognised as the same one. */
@Composable
internal fun previewFields(lastPayload: MutableState<String>, contact: MutableState<String>) {
    if (lastPayload.value.isNotBlank()) ProfileText("上次提交：${JSONObject(lastPayload.value).optString("category")}")
}

/** A note on how replies reach the user. */
@Composable
internal fun ContactInfoCard() {
    ProfileText("提交后可在工单记录中查看处理进度与回复。")
}

@Composable
internal fun errorBanner(error: MutableState<String>) {
    StatePanel(readErrorText(error))
}

/** Sends one feedback request through [submitServerFeedback]; failures land in error. */
internal suspend fun submitRequest(
    retainedAttachments: List<String>,
    account: String,
    session: ServerSession,
    request: JSONObject,
    currentRequestId: String,
    statusMessage: MutableState<String>,
    context: Context,
    body: MutableState<String>,
    attachments: MutableState<List<String>>,
    error: MutableState<String>,
    requestId: MutableState<String>,
    lastPayload: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    submitServerFeedback(
        session, account, context, retainedAttachments, mutableStateOf("{}"), body, attachments, request,
        currentRequestId, requestId, lastPayload, error, submitting,
        checkAccount = { checkAccount(session, account) },
        currentAccount = { currentAccount(session, account) },
    )
    // submitServerFeedback writes its receipt to the same holder as failures; a receipt moves on.
    if (readErrorText(error).startsWith("工单已受理")) {
        statusMessage.value = readErrorText(error)
        writeError(error, "")
    }
}
