/*
 * Renders one privacy request summary in a column. Kind and status go through their label helpers,
 * the description is cut to two lines, and the date comes from updated_at, falling back to
 * created_at when that is blank.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import org.json.JSONObject

fun ServerPrivacyRequestRowContent(
    row: JSONObject
): @Composable ColumnScope.() -> Unit = {
    androidx.compose.material3.Text(privacyRequestKind(row.optString("kind")), color = paperWhite)
    androidx.compose.material3.Text(ticketStatus(row.optString("status")), color = cyan)
    androidx.compose.material3.Text(row.optString("description"), color = mutedWhite, maxLines = 2)
    androidx.compose.material3.Text(serverDate(row.optString("updated_at").ifBlank { row.optString("created_at") }), color = mutedWhite)
    androidx.compose.material3.Text("查看进度与完整答复 ›", color = cyan)
}
