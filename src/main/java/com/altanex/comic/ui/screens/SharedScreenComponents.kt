/*
 * Small pieces shared by many screens of this package: the confirm dialog in the Lanhu style, the
 * creation loading spinner and the lazy-list row contract used by the settings items.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.altanex.comic.ui.components.proAccentGradient
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite

/** A row of a lazy settings list, drawn in the item's scope. */
internal interface LazyListItem {
    @Composable
    fun LazyItemScope.Content()
}

/** The cyan spinner shown while a creation, preview or export is loading; 34dp by default. */
@Composable
fun CreationLoadingIndicator(modifier: Modifier = Modifier) {
    Box(modifier.size(34.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            Modifier.size(30.dp).testTag("creation-loading"),
            color = Cyan,
            strokeWidth = 3.dp,
            trackColor = Cyan.copy(alpha = 0.15f),
        )
    }
}

/** One pill of the confirm dialog: the accent gradient for confirm, a glassy outline otherwise. */
@Composable
private fun LanhuDialogButton(label: String, primary: Boolean, enabled: Boolean, tag: String, onClick: () -> Unit, modifier: Modifier) {
    val shape = RoundedCornerShape(50)
    Box(
        modifier
            .heightIn(min = 40.dp)
            .clip(shape)
            .then(
                if (primary) Modifier.background(proAccentGradient())
                else Modifier.background(Color.White.copy(alpha = 0.13f)).border(0.5.dp, Color.White.copy(alpha = 0.35f), shape),
            )
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (primary) InkBlack else PaperWhite, fontSize = 14.sp, lineHeight = 21.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Confirm dialog: a title, an optional body, an optional error line and a dismiss/confirm pair.
 *
 * The body can be a link: with onBodyClick (also onAgreementClick) the whole body opens it, and
 * with linkedPolicies and onPrivacy a body that names two documents (《用户协议》和《隐私协议》)
 * opens the first through onBodyClick and the second through onPrivacy. agreementMode and
 * linkedPolicies show the body in cyan as a link. onDismissButtonClick, when given, replaces
 * onDismiss for the dismiss pill only; a null dismissLabel leaves that pill out. showIcon puts a
 * warning mark above the title.
 *
 * Other names: confirmText for confirmLabel; message, detail and agreement for body.
 */
@Composable
fun LanhuConfirmDialog(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmLabel: String = "确定",
    dismissLabel: String? = "取消",
    body: String? = null,
    onBodyClick: (() -> Unit)? = null,
    error: String = "",
    confirmEnabled: Boolean = true,
    showIcon: Boolean = false,
    onDismissButtonClick: (() -> Unit)? = null,
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    agreementMode: Boolean = false,
    linkedPolicies: Boolean = false,
    onPrivacy: (() -> Unit)? = null,
    onAgreementClick: (() -> Unit)? = null,
    confirmText: String? = null,
    message: String? = null,
    detail: String? = null,
    agreement: String? = null,
) {
    val text = body ?: message ?: detail ?: agreement
    val bodyClick = onBodyClick ?: onAgreementClick
    val linked = agreementMode || linkedPolicies
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = dismissOnBackPress, dismissOnClickOutside = dismissOnClickOutside),
    ) {
        val shape = RoundedCornerShape(15.dp)
        Column(
            Modifier
                .width(280.dp)
                .clip(shape)
                .background(Color(0xFF272733))
                .border(0.5.dp, Color.White.copy(alpha = 0.25f), shape)
                .pointerInput(Unit) { awaitLanhuConfirmTaps() }
                .padding(20.dp)
                .testTag("lanhu-confirm-dialog"),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (showIcon) {
                Box(Modifier.size(27.dp).background(Coral, CircleShape), contentAlignment = Alignment.Center) {
                    Text("!", color = Color.White, fontSize = 20.sp)
                }
            }
            Text(title, color = PaperWhite, fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
            if (!text.isNullOrBlank()) {
                val bodyColor = if (linked) Cyan else MutedWhite
                val split = text.indexOf("和")
                if (linkedPolicies && onPrivacy != null && bodyClick != null && split > 0) {
                    Row {
                        Text(text.substring(0, split), Modifier.clickable(onClick = bodyClick), color = bodyColor, fontSize = 13.sp)
                        Text("和", color = MutedWhite, fontSize = 13.sp)
                        Text(text.substring(split + 1), Modifier.clickable(onClick = onPrivacy), color = bodyColor, fontSize = 13.sp)
                    }
                } else {
                    Text(
                        text,
                        if (bodyClick != null) Modifier.clickable(onClick = bodyClick) else Modifier,
                        color = bodyColor,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            if (error.isNotBlank()) {
                Text(error, color = Coral, fontSize = 12.sp, lineHeight = 18.sp, textAlign = TextAlign.Center)
            }
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (dismissLabel != null) {
                    LanhuDialogButton(dismissLabel, false, true, "lanhu-confirm-dismiss", onDismissButtonClick ?: onDismiss, Modifier.weight(1f))
                }
                LanhuDialogButton(confirmText ?: confirmLabel, true, confirmEnabled, "lanhu-confirm-confirm", onConfirm, Modifier.weight(1f))
            }
        }
    }
}
