/*
 * Building blocks of the profile editor and the settings page: text, panels, rows with a leading
 * icon, switch rows, the header with its action bar, the account meta card used by the server
 * profile editor, and the logged-out empty state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.dimWhite
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.inkSurface
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/** Body text of the profile pages; emphasized text is white and medium weight. */
@Composable
fun ProfileText(
    text: String,
    emphasized: Boolean = false,
    fontSize: TextUnit = 13.sp,
    lineHeight: TextUnit = 19.sp,
    maxLines: Int = Int.MAX_VALUE,
) {
    Text(
        text,
        color = if (emphasized) paperWhite else mutedWhite,
        fontSize = fontSize,
        lineHeight = lineHeight,
        fontWeight = if (emphasized) FontWeight.Medium else FontWeight.Normal,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A titled panel with one text action on the right of its title. */
@Composable
fun ProfilePanel(title: String, action: String, onAction: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(inkSurface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = paperWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onAction) { Text(action, color = cyan) }
        }
        content()
    }
}

/** A one-line status message. */
@Composable
fun StatePanel(message: String) {
    Text(message, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), color = coral, fontSize = 12.sp)
}

/** A label with a switch on the right. */
@Composable
fun SettingSwitchRow(label: String, value: Boolean, enabled: Boolean, onValueChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = paperWhite, fontSize = 14.sp)
        Switch(checked = value, onCheckedChange = onValueChange, enabled = enabled)
    }
}

/** A row with an optional leading icon, a label, a small caption, a value and an optional arrow. */
@Composable
fun SelfTextRow(
    label: String,
    value: String,
    leadingIcon: ImageVector?,
    value2: String,
    enabled: Boolean,
    showArrow: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null) {
            Icon(leadingIcon, null, Modifier.size(20.dp), tint = mutedWhite)
            Spacer(Modifier.width(10.dp))
        }
        Text(label, color = paperWhite, fontSize = 14.sp)
        if (value.isNotBlank()) Text("  $value", color = dimWhite, fontSize = 11.sp)
        Spacer(Modifier.weight(1f))
        Text(value2, color = mutedWhite, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (showArrow) Text("  ›", color = mutedWhite, fontSize = 15.sp)
    }
}

/** A row that runs an action, such as logging out. */
@Composable
fun SelfActionRow(
    label: String,
    value: String,
    leadingIcon: ImageVector?,
    enabled: Boolean,
    showArrow: Boolean,
    onClick: () -> Unit,
) = SelfTextRow(label, "", leadingIcon, value, enabled, showArrow, onClick)

/** A labelled single text field. */
@Composable
fun ProfileField(label: String, value: String, enabled: Boolean, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
    )
}

/**
 * The editor's header: a back action and the title, and, when actionBar is set, a bar with a left
 * and a right action, each of which can show a spinner while busy.
 */
@Composable
fun SelfBackHeader(
    title: String,
    backLabel: String,
    compact: Boolean,
    onBack: () -> Unit,
    actionBar: Boolean,
    actionLeftLabel: String,
    actionRightLabel: String,
    actionEnabled: Boolean,
    actionBusyLeft: Boolean,
    actionBusyRight: Boolean,
    onLeftAction: () -> Unit,
    onRightAction: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = if (compact) 4.dp else 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹ $backLabel", color = mutedWhite) }
            Text(title, Modifier.weight(1f), color = paperWhite, fontSize = if (compact) 15.sp else 17.sp, fontWeight = FontWeight.Bold)
        }
        if (actionBar) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = onLeftAction, enabled = actionEnabled) {
                    if (actionBusyLeft) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp) else Text(actionLeftLabel)
                }
                TextButton(onClick = onRightAction, enabled = actionEnabled) {
                    if (actionBusyRight) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp) else Text(actionRightLabel)
                }
            }
        }
    }
}

/** The logged-out state of an account page: a symbol, a title, a detail and one action. */
@Composable
fun AccountEmptyState(symbol: String, title: String, detail: String, actionText: String, onAction: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(symbol, color = cyan, fontSize = 32.sp)
        Text(title, color = paperWhite, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(detail, color = mutedWhite, fontSize = 12.sp, lineHeight = 18.sp)
        com.altanex.comic.ui.components.ProActionButton(actionText, onAction)
    }
}

/** A rounded card grouping account rows. */
@Composable
fun AccountMetaCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(inkSurface),
        content = content,
    )
}

/**
 * One account row: the label (or center content in its place), a circular picture slot and the
 * value, opening onClick.
 */
@Composable
fun AccountMetaRow(
    label: String,
    value: String,
    avatar: @Composable BoxScope.() -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    center: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(72.dp)) {
            if (center != null) center() else Text(label, color = mutedWhite, fontSize = 13.sp)
        }
        Box(Modifier.size(44.dp).clip(CircleShape).background(inkLine), content = avatar)
        Spacer(Modifier.width(10.dp))
        Text(value, Modifier.weight(1f), color = paperWhite, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("›", color = mutedWhite, fontSize = 15.sp)
    }
}

/** A thin divider between account rows, inset from the start. */
@Composable
fun AccountMetaDivider(paddingStart: Dp) {
    HorizontalDivider(Modifier.padding(start = paddingStart), thickness = 0.5.dp, color = inkLine)
    Spacer(Modifier.height(0.dp))
}
