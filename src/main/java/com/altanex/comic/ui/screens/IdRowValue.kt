/*
 * Renders the read-only ID value text for a profile settings row, taken from the session profile's
 * user_no field.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.mutedWhite

internal class IdRowValue(
    private val server: ServerSession,
) {
    /**
     * Needs server.profile loaded, because the non-null assertion throws otherwise; user_no 5
     * shows "10005", while 0 or a missing field shows "未分配".
     */
    @Composable
    fun Content(rowScope: RowScope) {
        // The shown ID is the user number offset by 10000; non-positive numbers count as unassigned.
        Text(
            server.profile!!.optLong("user_no").takeIf { it > 0 }?.plus(10_000)?.toString() ?: "未分配",
            color = mutedWhite,
            maxLines = 1,
        )
    }
}
