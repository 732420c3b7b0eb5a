/*
 * Row label whose text depends on ticketKind: privacy-requests gets the personal-information
 * request caption, and any other kind gets the ticket progress caption.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ServerRecordsTicketLabel(
    private val ticketKind: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (ticketKind == "privacy-requests") "查看个人信息申请进度" else "查看工单进度与回复")
    }
}
