/*
 * Renders a privacy-request form as one lazy-list item, followed by the heading of the user's
 * request history. It takes a request kind from a row of buttons and a free-text description. On
 * submit it builds a JSON body with a request key and hands it to PrivacyRequestSubmit in the
 * given coroutine scope. All form state lives in MutableState holders passed in by the caller,
 * which are shared with PrivacyRequestSubmit. Below the form, the item shows the pager's error
 * with a retry button, or an empty-state message.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class ServerPrivacyRequestsItem(
    private val descriptionState: MutableState<String>,
    private val kindState: MutableState<String>,
    private val keyState: MutableState<String>,
    private val signatureState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val receiptState: MutableState<JSONObject?>,
    private val scope: CoroutineScope,
    private val server: ServerSession,
    private val owner: String,
    private val pager: ServerPagedRows,
    private val selectedState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("申请由运营方核验并处理，提交不会自动删除账号、导出资料或退款。请勿填写密码、验证码、密钥或完整证件号码。", color = mutedWhite)
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                // Each button writes its literal into kindState, and the matching one is drawn in
                // coral. The buttons are disabled while busyState is true, so the kind cannot
                // change during a submission.
                listOf("DELETE", "EXPORT", "ACCESS", "CORRECT", "WITHDRAW").forEach { item ->
                    TextButton(
                        onClick = { kindState.value = item },
                        enabled = !busyState.value,
                    ) {
                        Text(item, color = if (kindState.value == item) coral else mutedWhite)
                    }
                }
            }
            OutlinedTextField(
                value = descriptionState.value,
                onValueChange = { descriptionState.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("privacy-request-description"),
                enabled = !busyState.value,
                label = { Text("申请说明") },
                maxLines = 7,
                minLines = 3,
            )
            // Blank text hides the error, and every submit resets it to empty before launching.
            if (errorState.value.isNotBlank()) {
                Text(
                    errorState.value,
                    color = coral,
                    modifier = Modifier.testTag("privacy-request-error"),
                )
            }
            // Shown only while receiptState holds an object. Tapping it stores the receipt's id in
            // selectedState. org.json getString throws if "id" is absent.
            receiptState.value?.let { receipt ->
                TextButton(
                    onClick = { selectedState.value = receipt.getString("id") },
                    modifier = Modifier.testTag("privacy-request-receipt"),
                ) {
                    // take(8) shows at most the first eight characters of the id, and a shorter id
                    // is shown whole.
                    Text(
                        "已提交 ${receipt.getString("id").take(8)} · 详情",
                        color = coral,
                    )
                }
            }
            // The button is enabled only when not busy, the trimmed description is non-empty and
            // the raw description is at most 2000 characters. A description of only spaces leaves
            // it disabled.
            ProActionButton(
                text = if (busyState.value) "正在提交…" else "提交申请",
                onClick = {
                    val body = JSONObject()
                        .put("kind", kindState.value)
                        .put("description", descriptionState.value.trim())
                    val signature = body.toString()
                    // Keep the same request key while the request body is unchanged.
                    if (keyState.value.isBlank() || signatureState.value != signature) {
                        // The signature is the body serialised before requestKey is added.
                        // Resubmitting the same kind with the same trimmed description reuses the
                        // stored key, so "EXPORT" with "abc" and then "abc " share one key.
                        // Changing the text to "abcd" makes a fresh UUID.
                        keyState.value = UUID.randomUUID().toString()
                        signatureState.value = signature
                    }
                    body.put("requestKey", keyState.value)
                    busyState.value = true
                    errorState.value = ""
                    receiptState.value = null
                    scope.launch {
                        // busyState, errorState and receiptState are set before launch. This
                        // disables the inputs and hides the old receipt before the coroutine runs.
                        PrivacyRequestSubmit(
                            server,
                            body,
                            pager,
                            owner,
                            descriptionState,
                            keyState,
                            signatureState,
                            receiptState,
                            errorState as MutableState<String?>,
                            busyState,
                        )
                    }
                },
                modifier = Modifier.testTag("privacy-request-submit"),
                enabled = !busyState.value && descriptionState.value.trim().isNotEmpty() && descriptionState.value.length <= 2000,
            )
            Text("我的申请", color = paperWhite)
            // The retry button calls the pager's retry directly.
            if (pager.error.isNotBlank()) {
                Column {
                    Text(pager.error, color = coral)
                    TextButton(onClick = pager::retry) { Text("重试") }
                }
            }
            // The empty message requires a finished load with no rows, no load in progress and no
            // error. This keeps it hidden before the first load and while an error is shown.
            if (pager.hasLoaded && pager.rows.isEmpty() && !pager.busy && pager.error.isBlank()) {
                Text("暂无申请记录", color = mutedWhite)
            }
        }
    }
}
