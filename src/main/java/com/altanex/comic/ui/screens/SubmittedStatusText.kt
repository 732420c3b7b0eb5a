/*
 * Builds a row-scoped confirmation text that appends a colon and ticket_no only when the receipt's
 * ticket_no is non-blank.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

fun SubmittedStatusText(
    submitted: JSONObject
): @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text("申请已提交，查看进度" + (submitted.optString("ticket_no").takeIf { it.isNotBlank() }?.let { "：$it" }.orEmpty()))
}
