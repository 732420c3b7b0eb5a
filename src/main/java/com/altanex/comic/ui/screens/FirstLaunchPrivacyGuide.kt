/*
 * Shows a full-screen, first-launch personal-information notice as a centred card over a backdrop,
 * with links to the terms and privacy documents and consent buttons. FirstLaunchPrivacyGuide
 * measures the space it has and picks two things: which part of the card scrolls, and how the
 * buttons are laid out. PrivacyGuideBody holds the explanatory text and links. PrivacyGuideActions
 * arranges PrivacyGuideAction buttons. Every choice simply calls back to the caller, and passing
 * onAcceptSms switches the screen into a two-consent mode with an extra note.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.altanex.comic.ui.components.LanhuBackdrop
import com.altanex.comic.ui.components.proAccentGradient
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.InkElevated
import com.altanex.comic.ui.theme.InkLine
import com.altanex.comic.ui.theme.InkSurface
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite

/**
 * Set as the card's accessibility pane title, so screen readers announce the pane by this name
 * when it appears.
 */
private const val PRIVACY_GUIDE_TITLE = "个人信息保护指引"

/**
 * 首次启动的全屏隐私指引。
 * 传入 onAcceptSms 时显示本机号码登录与短信登录两种同意方式。
 */
@Composable
fun FirstLaunchPrivacyGuide(
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
    onAcceptSms: (() -> Unit)? = null,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        LanhuBackdrop(Modifier, false)
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 20.dp, vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // 高度不足时整张卡片滚动；否则只滚动正文，按钮保持可见。
            val cardShape = RoundedCornerShape(20.dp)
            // maxHeight is measured inside the safe-drawing insets and the 14dp vertical padding.
            // The threshold is higher when the SMS button adds a third action. For example, 360dp
            // with onAcceptSms set is compact, so the whole card scrolls. 300dp without it is not
            // compact, so only the body scrolls.
            val compactCard = maxHeight < if (onAcceptSms != null) 370.dp else 260.dp
            // Either a narrow card or large system text stacks the two buttons. For example, a
            // maxWidth of 280dp or a fontScale of 1.5 each gives a value of true. This only
            // matters when onAcceptSms is null, because the SMS layout is always stacked.
            val stackedCardActions = maxWidth < 300.dp ||
                LocalDensity.current.fontScale > 1.35f
            Column(
                modifier = Modifier
                    .widthIn(max = 356.dp)
                    .fillMaxWidth()
                    .clip(cardShape)
                    .background(InkSurface)
                    .border(1.dp, InkLine, cardShape)
                    .testTag("first-launch-privacy-guide")
                    .semantics {
                        paneTitle = PRIVACY_GUIDE_TITLE
                    }
                    .then(
                        if (compactCard) {
                            // In compact mode the scroll sits on the card itself, and the body
                            // below gets no scroll of its own. A second vertical scroll nested
                            // inside this one would be measured with unbounded height, which
                            // Compose rejects.
                            Modifier.verticalScroll(rememberScrollState())
                        } else {
                            Modifier
                        },
                    )
                    .padding(horizontal = 22.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                PrivacyGuideBody(
                    modifier = if (compactCard) {
                        Modifier
                    } else {
                        // With weight and fill = false, the body takes at most the height left
                        // after the spacer and actions, and shrinks to its content when that is
                        // shorter. Longer text scrolls inside the body while the buttons stay on
                        // screen.
                        Modifier
                            .weight(
                                weight = 1f,
                                fill = false,
                            )
                            .verticalScroll(rememberScrollState())
                    },
                    onTerms = onTerms,
                    onPrivacy = onPrivacy,
                    showLocalNote = onAcceptSms != null,
                )
                Spacer(Modifier.height(12.dp))
                // Accept is also invoked for the local-number consent when onAcceptSms is present.
                // stackedCardActions is passed as largeFont.
                PrivacyGuideActions(
                    largeFont = stackedCardActions,
                    onAccept = onAccept,
                    onDecline = onDecline,
                    onAcceptSms = onAcceptSms,
                )
            }
        }
    }
}

@Composable
private fun PrivacyGuideBody(
    modifier: Modifier,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
    showLocalNote: Boolean,
) {
    // The caller's modifier comes first so that its weight and scroll wrap this column. Children
    // are spaced 10dp apart.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(44.dp)
                .background(Cyan.copy(alpha = 0.10f), CircleShape)
                .border(1.dp, Cyan.copy(alpha = 0.24f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null, so accessibility services treat the shield as decorative
            // and skip it.
            Icon(
                imageVector = Icons.Outlined.VerifiedUser,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Cyan,
            )
        }
        // Marked as a heading so screen-reader users can jump to it.
        Text(
            text = "个人信息保护指引",
            modifier = Modifier
                .fillMaxWidth()
                .semantics { heading() },
            color = PaperWhite,
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
        )
        Text(
            text = "登录时，我们会处理您的手机号以验证身份。使用创作功能时，我们会处理您提交的描述和素材，以生成您请求的内容。",
            color = PaperWhite.copy(alpha = 0.82f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = "请阅读以下文件，了解个人信息的处理方式和您的权利。",
            color = MutedWhite,
            style = MaterialTheme.typography.bodyMedium,
        )
        // FlowRow wraps the second link onto a new line when both do not fit on one row, for
        // example at large font scales.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            PrivacyGuideLink(
                text = "《用户协议》",
                tag = "first-launch-privacy-terms",
                onClick = onTerms,
            )
            PrivacyGuideLink(
                text = "《隐私政策》",
                tag = "first-launch-privacy-policy",
                onClick = onPrivacy,
            )
        }
        // Shown only in the two-consent mode, to explain the local-number option beside the
        // buttons it refers to.
        if (showLocalNote) {
            Text(
                text = "本机号码登录由运营商验证。应用会记住您选择的登录方式，您可在登录页切换。",
                color = MutedWhite,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun PrivacyGuideLink(
    text: String,
    tag: String,
    onClick: () -> Unit,
) {
    // The 48dp minimum height keeps the link a full-size touch target. Clipping before clickable
    // keeps the ripple inside the rounded corners. Padding applied after clickable extends the
    // tappable area 8dp past the text.
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(8.dp))
            .testTag(tag)
            .clickable(onClick = onClick, role = Role.Button)
            .padding(end = 8.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = text,
            color = Cyan,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

@Composable
private fun PrivacyGuideActions(
    largeFont: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onAcceptSms: (() -> Unit)?,
) {
    // The SMS branch is checked first, so largeFont is ignored whenever onAcceptSms is non-null.
    // In that mode the two accept options come first and a borderless decline comes last.
    if (onAcceptSms != null) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PrivacyGuideAction(
                text = "同意并使用本机号码登录",
                tag = "first-launch-privacy-accept",
                primary = true,
                modifier = Modifier.fillMaxWidth(),
                onClick = onAccept,
            )
            PrivacyGuideAction(
                text = "同意并使用短信登录",
                tag = "first-launch-privacy-accept-sms",
                primary = false,
                modifier = Modifier.fillMaxWidth(),
                onClick = onAcceptSms,
            )
            PrivacyGuideAction(
                text = "不同意",
                tag = "first-launch-privacy-decline",
                primary = false,
                modifier = Modifier.fillMaxWidth(),
                onClick = onDecline,
                borderless = true,
            )
        }
    } else if (largeFont) {
        // In the stacked layout the decline button sits above accept, keeping the same reading
        // order as the side-by-side row.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PrivacyGuideAction(
                text = "不同意",
                tag = "first-launch-privacy-decline",
                primary = false,
                modifier = Modifier.fillMaxWidth(),
                onClick = onDecline,
            )
            PrivacyGuideAction(
                text = "同意并继续",
                tag = "first-launch-privacy-accept",
                primary = true,
                modifier = Modifier.fillMaxWidth(),
                onClick = onAccept,
            )
        }
    } else {
        // The weights split the width left after the 12dp gap in a 1 : 1.35 ratio. For example, a
        // 312dp content width leaves 300dp, giving decline about 128dp and accept about 172dp.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PrivacyGuideAction(
                text = "不同意",
                tag = "first-launch-privacy-decline",
                primary = false,
                modifier = Modifier.weight(1f),
                onClick = onDecline,
            )
            PrivacyGuideAction(
                text = "同意并继续",
                tag = "first-launch-privacy-accept",
                primary = true,
                modifier = Modifier.weight(1.35f),
                onClick = onAccept,
            )
        }
    }
}

@Composable
private fun PrivacyGuideAction(
    text: String,
    tag: String,
    primary: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    borderless: Boolean = false,
) {
    // The same shape is used both to clip the background and to draw the border, so the fill and
    // the outline line up.
    val shape = RoundedCornerShape(24.dp)
    // Primary uses the accent gradient. Otherwise borderless drops both fill and outline. Any
    // remaining button gets an elevated fill with a 1dp line border. borderless has no effect when
    // primary is true.
    val buttonBackground = if (primary) {
        Modifier.background(proAccentGradient())
    } else if (borderless) {
        Modifier
    } else {
        Modifier
            .background(InkElevated)
            .border(1.dp, InkLine, shape)
    }
    // The order of modifiers matters here. heightIn guarantees a 48dp touch target, and clip comes
    // before the background so the gradient is rounded. Padding after clickable keeps the whole
    // padded area tappable.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .then(buttonBackground)
            .testTag(tag)
            .clickable(onClick = onClick, role = Role.Button)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text is dark on the primary gradient and light on the dark secondary and borderless
        // styles. It is centred so that wrapped lines stay balanced in narrow or weighted buttons.
        Text(
            text = text,
            color = if (primary) InkBlack else PaperWhite,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
    }
}
