/*
 * Shows a modal bottom sheet where the user reports content by picking one or more reasons,
 * optionally typing up to 500 characters of detail, and submitting both through onSubmit. The
 * selected reasons and the detail text are kept in saveable state. The reason string passed out is
 * the selections joined with "、". The sheet's height is recomputed on each composition from the
 * screen height and the keyboard inset. While busy is true, dismissing, closing, editing and
 * submitting are all blocked.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.R
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.components.designInsetGlassEdge
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkBlack
import com.altanex.comic.ui.theme.lanhuFontFamily
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/**
 * commentReport switches between one untitled list of comment reasons and two titled groups.
 * targetValid only gates the submit button. extraContent is drawn below the detail field, inside
 * the scrolling area.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun SocialReportSheet(
    onDismiss: () -> Unit,
    onSubmit: (reason: String, detail: String) -> Unit,
    busy: Boolean = false,
    targetValid: Boolean = true,
    commentReport: Boolean = true,
    extraContent: (@Composable () -> Unit)? = null,
) {
    // Holds the selected reasons. reason is rebuilt from this list on every recomposition and is
    // blank when nothing is selected, which keeps submit disabled.
    val reasons = rememberSaveable { mutableStateOf(emptyList<String>()) }
    val reason = reasons.value.joinToString("、")
    val detail = rememberSaveable { mutableStateOf("") }
    val shape = RoundedCornerShape(9.dp)
    // Font scales of 1.3 or more count as large text, which can drop the non-comment layout from
    // two columns to one.
    val largeText = LocalDensity.current.fontScale >= 1.3f
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The IME inset is read in pixels and converted to dp, so the sheet height follows the
    // keyboard as it opens or closes.
    val keyboardBottom = with(density) { WindowInsets.ime.getBottom(this).toDp() }
    // With an 800dp screen and a 300dp keyboard, the height is 800 − 300 − 28 = 472dp. On a 700dp
    // screen with a 600dp keyboard, 72dp is raised to 260dp.
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // Fit the sheet above the keyboard, at least 260dp and at most 603dp tall.
    val sheetHeight = minOf(603.dp, (screenHeight - keyboardBottom - 28.dp).coerceAtLeast(260.dp))
    
    // Swipe or scrim dismissal is ignored while busy. Skipping the partially expanded state makes
    // the sheet open straight to full height.
    ModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = socialSheetColor,
    ) {
        DarkSheetSystemBars()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(sheetHeight)
                .then(Modifier.border(0.5.dp, Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.3f), Color.Transparent)), RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)))
                .testTag("social-report-sheet"),
        ) {
            // The 50dp header centers the title and pins the close button to the end. The button
            // is disabled while busy, matching the dismiss guard.
            Box(Modifier.fillMaxWidth().height(50.dp)) {
                Text(
                    "举报内容",
                    modifier = Modifier.align(Alignment.Center),
                    color = paperWhite,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterEnd), enabled = !busy) {
                    Icon(painterResource(R.drawable.ic_chapter_close_white), contentDescription = "关闭", tint = mutedWhite, modifier = Modifier.size(20.dp))
                }
            }
            // weight(1f) gives this scrolling region whatever height remains in the fixed-height
            // column, so the submit bar stays at the bottom.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            ) {
                if (commentReport) Spacer(Modifier.height(23.dp))
                // Each option is a pair of a group title and its reasons. Comment reports use a
                // single group with an empty title.
                val options = if (commentReport) {
                    listOf("" to listOf(
                        "侵犯合法权益", "色情低俗", "暴力血腥", "政治敏感", "危险行为",
                        "不良价值引导", "涉及未成年人", "引人不适", "引导私下交易", "破坏平台秩序", "辱骂/引战/宣扬仇恨",
                    ))
                } else {
                    listOf(
                        "内容违规" to listOf("暴力血腥", "危险行为", "政治敏感", "色情信息", "引人不适", "不良价值观引导"),
                        "效果异常" to listOf("提示词理解有误", "图文不一致", "内容缺失", "效果不美观"),
                    )
                }
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // Non-comment reports use two columns unless the text is large and the width
                    // is under 640dp. The measurer is passed only for non-comment reports when the
                    // text is not large or the width is under 640dp. At scale 1.4 and 400dp: one
                    // column with the measurer. At scale 1.0 and 400dp: two columns with the
                    // measurer. At scale 1.4 and 700dp: two columns and no measurer.
                    reportReasonContent(options, selected = reasons, singleSelection = false, reportLayout = true, wideSingleColumn = commentReport, centerContent = true, twoColumn = !commentReport && (!largeText || maxWidth >= 640.dp), measurer = if (!commentReport && (!largeText || maxWidth < 640.dp)) textMeasurer else null, targetValid = true, busy = busy, commentReport = commentReport)
                }
                if (commentReport) Spacer(Modifier.height(34.dp))
                Text("其他(非必填)", color = paperWhite, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(12.dp))
                Column(Modifier.fillMaxWidth().clip(shape).background(Color(0xFF282833)).designInsetGlassEdge().border(0.5.dp, Brush.linearGradient(listOf(Color.White.copy(alpha = 0.4f), Color.White.copy(alpha = 0.05f), Color.White.copy(alpha = 0.25f))), shape)) {
                    val style = TextStyle(color = paperWhite, fontSize = 14.sp, fontFamily = lanhuFontFamily, lineHeight = 20.sp)
                    BasicTextField(
                        value = detail.value,
                        onValueChange = { detail.value = it.take(500) },
                        enabled = !busy,
                        singleLine = false,
                        textStyle = style,
                        cursorBrush = SolidColor(cyan),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 112.dp).padding(12.dp).testTag("report-description"),
                        decorationBox = { innerTextField ->
                            Box {
                                // The placeholder is drawn beneath the inner field and only while
                                // the text is empty.
                                if (detail.value.isEmpty()) Text("请输入你要举报的详细原因。", color = Color(0xFF666666), fontSize = 14.sp, lineHeight = 20.sp)
                                innerTextField()
                            }
                        },
                    )
                    // The footer keeps its 39dp height even when empty. It gets a darker fill, a
                    // clear button and a length counter only once text exists.
                    Row(Modifier.fillMaxWidth().height(39.dp).background(if (detail.value.isEmpty()) Color.Transparent else Color(0xFF151521)).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Clearing is disabled while busy, like the text field itself.
                        if (detail.value.isNotEmpty()) ProfileClearTextButton(!busy) { detail.value = "" }
                        Spacer(Modifier.weight(1f))
                        if (detail.value.isNotEmpty()) Text("${detail.value.length}/500", color = mutedWhite, fontSize = 13.sp)
                    }
                }
                // Caller content goes inside the scroll area, so it scrolls with the form rather
                // than with the submit bar.
                extraContent?.invoke()
                Spacer(Modifier.height(12.dp))
            }
            Box(
                Modifier.fillMaxWidth().background(inkBlack).padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                val submitLabel = if (busy) "提交中…" else "提交"
                val labelLarge = MaterialTheme.typography.labelLarge
                // Measures the label at 14sp so the button can grow with the font scale. A 20dp
                // label gives max(40, 28) = 40dp, and a 36dp label gives 44dp.
                val label = with(density) { textMeasurer.measure(submitLabel, labelLarge.copy(fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp)).size.height.toDp() }
                // Submitting passes the joined reasons and the raw detail text but does not close
                // the sheet; only onDismiss closes it.
                ProActionButton(submitLabel, {
                    onSubmit(reason, detail.value)
                }, Modifier.height(maxOf(40.dp, label + 8.dp)), enabled = reason.isNotBlank() && targetValid && !busy)
            }
        }
    }
}
