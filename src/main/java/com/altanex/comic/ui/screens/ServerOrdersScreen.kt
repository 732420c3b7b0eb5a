/*
 * Renders the orders screen as a top bar and a lazy list. The bar's action toggles a search panel.
 * The list holds, in order, a refresh header, an optional close button, the lookup bar, a message
 * banner, the looked-up record, the paged order rows, an error banner and a footer. All data and
 * loading state arrive as parameters and flow back through callbacks; the only local state is
 * whether search is open. OrderOutlineAction provides the rounded outlined button style used for
 * order actions.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.theme.dimWhite
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.paperWhite
import org.json.JSONObject

@Composable
fun ServerOrdersContent(
    accountKey: String,
    pager: ServerPagedRows,
    enabled: Boolean,
    lookupId: String,
    lookupRecord: JSONObject?,
    message: String,
    onBack: () -> Unit,
    onLookupId: (String) -> Unit,
    onLookup: () -> Unit,
    onRefresh: () -> Unit,
    onChanged: (JSONObject, Boolean) -> Unit,
    modifier: Modifier = Modifier,
    onClose: (() -> Unit)? = null,
    showClose: Boolean = false,
) {
    // Keyed on accountKey, so switching accounts resets the panel to closed, while
    // rememberSaveable keeps it across configuration changes.
    val searchOpen = rememberSaveable(accountKey) { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // Any non-null lookup result forces the panel open so the result is shown with its search
    // field; a null result leaves the user's choice alone.
    LaunchedEffect(lookupRecord) {
        if (lookupRecord != null) searchOpen.value = true
    }
    Column(modifier.fillMaxSize()) {
        DetailTopBar(
            "我的订单",
            onBack,
            if (searchOpen.value) "收起" else "查找",
        ) {
            searchOpen.value = !searchOpen.value
            // Clearing focus on every toggle stops a hidden search field from keeping focus.
            focusManager.clearFocus()
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("server-orders-list"),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { RefreshHeader(enabled, pager, onRefresh) }
            if (showClose && onClose != null) {
                item { CloseButton(enabled, onClose) }
            }
            if (searchOpen.value) {
                item {
                    LookupSearchBar(enabled, lookupId, onLookupId, focusManager) {
                        onLookup()
                    }
                }
            }
            if (message.isNotBlank()) item { MessageBanner(message) }
            lookupRecord?.let { record ->
                item(key = "lookup-${record.getString("id")}") {
                    LookupRecordItem(accountKey, record, enabled, onChanged, onClose)
                }
            }
            // The empty message needs all five conditions, so it never shows before the first
            // load, during a load, beside an error, or while a lookup result is displayed.
            if (pager.hasLoaded && pager.rows.isEmpty() && !pager.busy && pager.error.isBlank() && lookupRecord == null) {
                item { EmptyOrdersMessage() }
            }
            // The looked-up record is already shown above, so it is left out of the paged list.
            val visiblePagerRows = pager.rows.filter { row -> row.optString("id") != lookupRecord?.optString("id") }
            visiblePagerRows.forEach { record ->
                item(key = record.getString("id")) {
                    OrderRecordItem(accountKey, record, enabled, onChanged, onClose)
                }
            }
            // The error banner sits below the loaded rows so earlier pages stay visible when a
            // later load fails.
            if (pager.error.isNotBlank()) item { ErrorBanner(pager, enabled) }
            item { PagerFooter(pager, enabled) }
        }
    }
}

@Composable
fun OrderOutlineAction(
    text: String,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // An inactive button is disabled, uses dimWhite text and draws its border at 45% alpha.
    OutlinedButton(
        onClick = onClick,
        enabled = active,
        modifier = modifier.heightIn(min = 44.dp),
        shape = RoundedCornerShape(22.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = paperWhite, disabledContentColor = dimWhite),
        border = BorderStroke(0.7.dp, if (active) inkLine else inkLine.copy(alpha = 0.45f)),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    ) { Text(text, fontSize = 13.sp) }
}
