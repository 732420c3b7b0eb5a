/*
 * Renders a feedback form for a server account and hands the entered values to a submit routine
 * that runs on the screen's coroutine scope. The screen reads the shared ServerSession, builds an
 * account key from it, and keys all form state to that key. A saved flag swaps the whole form for
 * the ticket history screen. The submit button passes the mutable state holders themselves, not
 * their current values, so the submit routine can read and update them.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.InkBlack

@Composable
fun ServerFeedbackScreen(onBack: () -> Unit, onLogin: () -> Unit, initialTags: List<String> = emptyList()) {
    val context = LocalContext.current
    val session = ServerSession.get(context)
    val scope = rememberCoroutineScope()
    // Form state resets whenever the server, the signed-in account or the read cache epoch changes.
    val account = "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}|${session.readCacheEpoch}"
    val subject = rememberSaveable(account) { mutableStateOf("") }
    val contact = rememberSaveable(account) { mutableStateOf("") }
    val detail = rememberSaveable(account) { mutableStateOf("") }
    // Duplicate tags are dropped before the cap of five is applied, so ["a","a","b"] seeds
    // ["a","b"].
    val tags = rememberSaveable(account) { mutableStateOf(initialTags.distinct().take(5)) }
    val attachments = rememberSaveable(account) { mutableStateOf("{}") }
    // The sending flag and message use plain remember, so unlike the saveable fields they reset to
    // false and empty after activity recreation.
    val sending = remember(account) { mutableStateOf(false) }
    val message = remember(account) { mutableStateOf("") }
    val imageUrl = rememberSaveable(account) { mutableStateOf("") }
    val videoUrl = rememberSaveable(account) { mutableStateOf("") }
    val showTickets = rememberSaveable(account) { mutableStateOf(false) }
    // The form's state is declared above this early return, so it outlives the detour and is still
    // there when back clears the flag.
    if (showTickets.value) {
        ServerTicketsScreen(onBack = { showTickets.value = false }, onLogin = onLogin)
        return
    }
    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        LazyColumn(
            modifier = Modifier.weight(1f).testTag("feedback-form"),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Removing a chip filters out every equal tag, but because tags start distinct this
            // removes exactly one.
            if (tags.value.isNotEmpty()) item { FeedbackTagChips(tags.value) { tags.value = tags.value.filterNot { t -> t == it } } }
            item { OutlinedTextField(subject.value, { subject.value = it }, label = { Text("标题") }, placeholder = { Text("给反馈起一个标题") }, modifier = Modifier.fillMaxWidth().testTag("feedback-title"), singleLine = true) }
            item { OutlinedTextField(contact.value, { contact.value = it }, label = { Text("联系方式（选填）") }, placeholder = { Text("手机号/邮箱") }, modifier = Modifier.fillMaxWidth().testTag("feedback-contact"), singleLine = true) }
            // The box height is fixed at 260dp, and the text scrolls inside it after nine lines.
            item { OutlinedTextField(detail.value, { detail.value = it }, label = { Text("内容描述") }, placeholder = { Text("请输入反馈内容、错误的URL、请详细描述") }, modifier = Modifier.fillMaxWidth().testTag("feedback-detail").height(260.dp), maxLines = 9) }
            if (message.value.isNotBlank()) item { ServerFeedbackMessage(message) }
            item { FeedbackHistoryButton { showTickets.value = true } }
        }
        Box(modifier = Modifier.fillMaxWidth().background(InkBlack).padding(12.dp)) {
            // Submission needs a signed-in session and non-blank subject and detail, and it is
            // blocked while a send is in flight. Contact and tags are optional.
            ProActionButton(if (sending.value) "正在提交…" else "提交反馈", { scope.submitFeedback(sending, detail, subject, contact, tags, videoUrl, imageUrl, message, account, session, attachments, context) }, Modifier.testTag("feedback-submit"), enabled = !sending.value && session.loggedIn && subject.value.isNotBlank() && detail.value.isNotBlank(), height = 39.dp, color = Color(0xFF4A4A4C))
        }
    }
}
