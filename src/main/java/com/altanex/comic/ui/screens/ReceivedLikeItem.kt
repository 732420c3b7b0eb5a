/*
 * Renders the received-like card at one list index and wires up its open-work, profile and delete
 * handlers; delete is disabled while busy.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

private class ReceivedLikeItem(
    private val items: List<JSONObject>,
    private val onOpenCloudWork: (String) -> Unit,
    private val onCreator: (String) -> Unit,
    private val context: Context,
    private val removing: MutableState<JSONObject?>,
    private val busy: Boolean,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val row = items[index]
        // Each handler is remembered with its inputs as keys, so the same object is reused across
        // recompositions and rebuilt only when the row or a callback changes.
        ReceivedLikeCard(
            row = row,
            onOpen = remember(row, onOpenCloudWork) { OpenCloudWorkAction(row, onOpenCloudWork) },
            onCreator = remember(row, onCreator, context) { ShowProfileAction(row, onCreator, context) },
            onDelete = remember(removing, row) { RemoveRowAction(row, removing) },
            enabled = !busy,
        )
    }
}
