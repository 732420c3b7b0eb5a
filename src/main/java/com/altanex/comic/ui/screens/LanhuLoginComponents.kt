/*
 * The building blocks shared by the sign-in screens: the brand header, the rounded input row
 * (phone or code, with an optional trailing or separate action), the "get code" action with its
 * countdown, the gradient login button and the agreement line with its two policy links.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.R
import com.altanex.comic.ui.components.proAccentGradient
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.InkLine
import com.altanex.comic.ui.theme.InkSurface
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/** App mark and name above a sign-in form; [top] is the space above the mark in dp. */
@Composable
fun LanhuLoginHeader(top: Int = 50) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(top.dp))
        Image(
            painterResource(R.drawable.lanhu_launcher),
            null,
            Modifier.size(72.dp).clip(RoundedCornerShape(18.dp)),
        )
        Spacer(Modifier.height(12.dp))
        Text("AltaNex", color = paperWhite, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * One rounded input row. A non-blank [prefix] shows the phone glyph and the prefix in place of
 * [leading]. [trailing] sits inside the row; [action] sits beside the row, outside its outline.
 * [tag] goes on the editable text.
 */
@Composable
fun LanhuLoginField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    leading: ImageVector,
    tag: String,
    keyboardType: KeyboardType,
    prefix: String = "",
    enabled: Boolean = true,
    onFocusChange: (Boolean) -> Unit = {},
    trailing: (@Composable () -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
) {
    val row = LanhuLoginFieldRowContent(prefix, leading, 8.dp, action != null, trailing, value, hint)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(InkSurface)
                .border(0.5.dp, InkLine, RoundedCornerShape(24.dp))
                .onFocusChanged { onFocusChange(it.isFocused) }
                .testTag(tag),
            enabled = enabled,
            singleLine = true,
            textStyle = TextStyle(color = paperWhite, fontSize = 14.sp),
            cursorBrush = SolidColor(cyan),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            decorationBox = { inner -> row(inner) },
        )
        if (action != null) {
            Spacer(Modifier.width(10.dp))
            action()
        }
    }
}

/** "获取验证码", or the seconds left while [remaining] is above zero. */
@Composable
fun LanhuLoginCodeAction(remaining: Int, enabled: Boolean, tag: String, onRequest: () -> Unit) {
    Text(
        if (remaining > 0) "${remaining}s后重新获取" else "获取验证码",
        Modifier
            .clip(RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onRequest)
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .testTag(tag),
        color = cyan,
        fontSize = 13.sp,
        maxLines = 1,
    )
}

/** Full-width gradient pill; dimmed and inert while [enabled] is false. */
@Composable
fun LanhuLoginButton(text: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(proAccentGradient())
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = InkBlack, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The consent line: a round check box with "我已阅读并同意", then the two policy links, laid out by
 * LanhuLoginAgreementPolicy (one line when it fits).
 */
@Composable
fun LanhuLoginAgreement(
    agreed: Boolean,
    onAgreedChange: (Boolean) -> Unit,
    onPolicies: () -> Unit,
    enabled: Boolean = true,
    onPrivacyPolicy: () -> Unit = onPolicies,
) {
    Layout(
        content = {
            Row(
                Modifier
                    .clickable(enabled = enabled, role = Role.Checkbox) { onAgreedChange(!agreed) }
                    .testTag("login-agreement-check")
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Box(
                    Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(if (agreed) cyan else Color.Transparent)
                        .border(1.dp, if (agreed) cyan else mutedWhite, CircleShape),
                )
                Spacer(Modifier.width(6.dp))
                Text("我已阅读并同意", color = mutedWhite, fontSize = 12.sp)
            }
            Text("《用户协议》", Modifier.clickable(onClick = onPolicies).padding(vertical = 6.dp), color = cyan, fontSize = 12.sp)
            Text("和《隐私政策》", Modifier.clickable(onClick = onPrivacyPolicy).padding(vertical = 6.dp), color = cyan, fontSize = 12.sp)
        },
        modifier = Modifier.fillMaxWidth(),
        measurePolicy = LanhuLoginAgreementPolicy,
    )
}
