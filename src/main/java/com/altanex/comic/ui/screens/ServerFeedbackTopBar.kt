/*
 * Renders the feedback screen's top bar. The back callback passes straight through, and the
 * trailing action sets the caller-owned history flag to true.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.theme.Cyan

@Composable
internal fun ServerFeedbackTopBar(onBack: () -> Unit, history: MutableState<Boolean>) {
    DetailTopBar("意见反馈", onBack, "工单记录", Cyan, { history.value = true }, 12.dp)
}
