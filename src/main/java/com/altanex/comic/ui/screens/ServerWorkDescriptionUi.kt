/*
 * Renders a work's text as a clamped preview that ends in an ellipsis and a tappable expand label,
 * plus a modal bottom sheet that lists the work's creation details. The preview measures the text
 * against the available width. If the text already fits, it is shown as is. Otherwise a binary
 * search finds the longest code-point prefix that still fits next to an ellipsis and an inline
 * placeholder holding the label. If even an empty prefix cannot fit with the label, the label
 * moves to its own row. The sheet shows only non-blank fields, scrolls its body and can pin a
 * remix button below it; neither composable keeps state beyond remembered measurements.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/**
 * onExpand fires from whichever element is tappable in the chosen layout: the whole text when
 * nothing overflows, otherwise only the expand label.
 */
@Composable
fun ServerWorkCollapsedText(
    value: String,
    maxLines: Int = 2,
    onExpand: () -> Unit,
) {
    val expandLabel = "展开⌄"
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val textStyle = TextStyle(
        color = paperWhite,
        fontSize = 13.sp,
        fontWeight = FontWeight(350),
        lineHeight = 19.5.sp,
    )
    // The label is measured with the same style as the body text, so its size matches how it will
    // render inline.
    val expandLabelLayout = textMeasurer.measure(
        text = expandLabel,
        style = textStyle,
    )
    // The extra 8dp matches the start padding on the inline label below, so the label sits 8dp
    // after the ellipsis; for example, a 40px label at density 2 reserves 40 + 16 = 56px.
    val expandLabelWidth = expandLabelLayout.size.width + with(density) { 8.dp.roundToPx() }
    // The placeholder is only as tall as the label's first-baseline distance, and AboveBaseline
    // rests its bottom on the text baseline, so the inline label's layout modifier can put its own
    // baseline exactly there.
    val expandLabelPlaceholder = Placeholder(
        width = with(density) { expandLabelWidth.toSp() },
        height = with(density) { expandLabelLayout.firstBaseline.toSp() },
        placeholderVerticalAlign = PlaceholderVerticalAlign.AboveBaseline,
    )

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // The width is coerced to at least 1 so a zero-width pass still builds valid constraints;
        // height stays unbounded, so overflow depends only on width and maxLines.
        val measureConstraints = Constraints(maxWidth = constraints.maxWidth.coerceAtLeast(1))
        // hasVisualOverflow is true when the text needs more than maxLines lines at this width;
        // the keys cover every input to the measurement.
        val hasOverflow = remember(value, measureConstraints, maxLines, textStyle, textMeasurer) {
            textMeasurer.measure(
                text = value,
                style = textStyle,
                constraints = measureConstraints,
                maxLines = maxLines,
            ).hasVisualOverflow
        }
        // With no overflow there is no label, so the whole text becomes the tap target and carries
        // an accessibility click label instead.
        if (!hasOverflow) {
            Text(
                text = value,
                style = textStyle,
                maxLines = maxLines,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClickLabel = "查看创意详情",
                        onClick = onExpand,
                    ),
            )
            return@BoxWithConstraints
        }

        // Trailing whitespace is trimmed so the ellipsis never follows a space or line break; the
        // object replacement character is the single-character slot that the "expand" inline
        // content fills.
        fun candidate(prefix: String): AnnotatedString = buildAnnotatedString {
            append(prefix.trimEnd())
            append("…")
            appendInlineContent("expand", "\uFFFC")
        }

        // The placeholder range always covers the last character, so this check is only correct
        // for strings built by candidate, which end in that slot.
        fun fits(text: AnnotatedString): Boolean = !textMeasurer.measure(
            text = text,
            style = textStyle,
            constraints = measureConstraints,
            maxLines = maxLines,
            placeholders = listOf(AnnotatedString.Range(expandLabelPlaceholder, text.length - 1, text.length)),
        ).hasVisualOverflow

        // The result is null when even a bare ellipsis plus label overflows maxLines at this
        // width, which selects the stacked fallback below.
        val collapsedText = remember(value, measureConstraints, maxLines, expandLabelPlaceholder, textStyle, textMeasurer) {
            if (!fits(candidate(""))) {
                null
            } else {
                // Longest code-point prefix that still fits together with the ellipsis and the inline label.
                var low = 0
                // The search counts code points rather than chars, so a surrogate pair is never
                // split by substring.
                var high = value.codePointCount(0, value.length)
                while (low < high) {
                    // Rounding the midpoint up guarantees progress: with low 0 and high 1 it tries
                    // 1, where rounding down would retry 0 forever. For example, with 10 code
                    // points where 6 fit and 7 do not, the steps are mid 5 fits, mid 8 fails, mid
                    // 6 fits, mid 7 fails, and the search ends at low 6. This relies on fit
                    // shrinking monotonically as the prefix grows.
                    val midpoint = (low + high + 1) / 2
                    val end = value.offsetByCodePoints(0, midpoint)
                    if (fits(candidate(value.substring(0, end)))) {
                        low = midpoint
                    } else {
                        high = midpoint - 1
                    }
                }
                // low never drops below 0, and the empty candidate was already shown to fit, so
                // the returned text always fits.
                val end = value.offsetByCodePoints(0, low)
                candidate(value.substring(0, end))
            }
        }

        // The label gets its own full-width row with 8dp vertical padding, which enlarges its tap
        // area.
        if (collapsedText == null) {
            Column {
                Text(
                    text = value,
                    style = textStyle,
                    maxLines = maxLines,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = expandLabel,
                    style = textStyle.copy(color = cyan),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("server-work-expand")
                        .clickable(onClick = onExpand)
                        .padding(vertical = 8.dp),
                )
            }
            return@BoxWithConstraints
        }

        // maxLines matches the value used while searching, so the rendered text keeps the layout
        // that was measured.
        Text(
            text = collapsedText,
            style = textStyle,
            maxLines = maxLines,
            modifier = Modifier.fillMaxWidth(),
            inlineContent = mapOf(
                "expand" to InlineTextContent(expandLabelPlaceholder) {
                    Text(
                        text = expandLabel,
                        style = textStyle.copy(color = cyan),
                        maxLines = 1,
                        modifier = Modifier
                            .testTag("server-work-expand")
                            .clickable(onClick = onExpand)
                            // Align the label's first baseline with the bottom of the placeholder.
                            .layout { measurable, incoming ->
                                val placeable = measurable.measure(
                                    Constraints(maxWidth = incoming.maxWidth),
                                )
                                // The layout reports the placeholder's full height and shifts the
                                // label so its first baseline lands on the bottom edge. For
                                // example, a 30px placeholder and a 24px baseline give y = 6. The
                                // padding comes after this modifier in the chain, so the measured
                                // width already includes the 8dp reserved in the placeholder.
                                layout(
                                    width = placeable.width,
                                    height = incoming.maxHeight,
                                ) {
                                    placeable.placeRelative(
                                        x = 0,
                                        y = incoming.maxHeight - placeable[FirstBaseline],
                                    )
                                }
                            }
                            .padding(start = 8.dp),
                    )
                },
            ),
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkCreationDetailsSheet(
    title: String,
    description: String,
    prompt: String,
    summary: String,
    createdAt: String,
    tagPrefix: String,
    onDismiss: () -> Unit,
    onRemix: (() -> Unit)? = null,
    remixEnabled: Boolean = true,
) {
    val sheetShape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
    val configuration = LocalConfiguration.current
    // The sheet's content is capped at 83% of the screen height in dp.
    val sheetMaxHeight = configuration.screenHeightDp.dp * 0.83f
    // skipPartiallyExpanded opens the sheet straight to full height, and with no drag handle it
    // closes through the close button or onDismissRequest.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = sheetShape,
        containerColor = socialSheetColor,
        dragHandle = null,
    ) {
        DarkSheetSystemBars()
        // Test tags are derived from tagPrefix so several screens can host this sheet with
        // distinct tags; the border's gradient fades from translucent white at the top to
        // transparent.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = sheetMaxHeight)
                .testTag("$tagPrefix-description-sheet")
                .border(
                    width = 0.5.dp,
                    brush = Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.30f), Color.Transparent)),
                    shape = sheetShape,
                ),
        ) {
            // Fixed 50dp header: the title is centered and the close button is pinned to the end,
            // so long titles never shift the button.
            Box(modifier = Modifier.fillMaxWidth().height(50.dp)) {
                Text(
                    text = "创意详情",
                    modifier = Modifier.align(Alignment.Center),
                    color = paperWhite,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 24.sp,
                )
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.CenterEnd).size(40.dp),
                ) {
                    Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                }
            }
            // weight with fill = false lets the body shrink and scroll once the height cap is
            // reached, leaving room for the remix bar, without stretching when the content is
            // short.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .testTag("$tagPrefix-description-content")
                    .padding(start = 12.dp, top = 7.dp, end = 12.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                if (title.isNotBlank()) WorkCreationDetailField("作品标题：", title)
                if (description.isNotBlank()) WorkCreationDetailField("作品简介：", description)
                // The process heading appears if either prompt or summary has text; each of them
                // is then shown only when non-blank.
                if (prompt.isNotBlank() || summary.isNotBlank()) {
                    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
                        Text(
                            text = "创作过程：",
                            color = paperWhite,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 24.sp,
                        )
                        if (prompt.isNotBlank()) {
                            Text(
                                text = prompt,
                                color = paperWhite,
                                fontSize = 13.sp,
                                lineHeight = 19.5.sp,
                                modifier = Modifier.testTag("$tagPrefix-creation-prompt"),
                            )
                        }
                        if (summary.isNotBlank()) {
                            Text(
                                text = summary,
                                color = mutedWhite,
                                fontSize = 13.sp,
                                lineHeight = 19.5.sp,
                                modifier = Modifier.testTag("$tagPrefix-creation-parameters"),
                            )
                        }
                    }
                }
                // The creation time is shown only when non-blank.
                if (createdAt.isNotBlank()) {
                    Text(
                        text = createdAt,
                        color = mutedWhite,
                        fontSize = 13.sp,
                        lineHeight = 19.5.sp,
                    )
                }
            }
            // The remix bar exists only when a callback is supplied; remixEnabled only toggles
            // whether the button is enabled.
            if (onRemix != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.75f))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    ProActionButton(
                        text = "创作同款",
                        onClick = onRemix,
                        enabled = remixEnabled,
                        modifier = Modifier
                            .heightIn(min = 40.dp)
                            .testTag("$tagPrefix-description-remix"),
                    )
                }
            }
        }
    }
}

/**
 * Shows a label above its value and is used for the title and description fields of the sheet.
 */
@Composable
private fun WorkCreationDetailField(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text(
            text = label,
            color = paperWhite,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 24.sp,
        )
        Text(
            text = value,
            color = paperWhite,
            fontSize = 13.sp,
            lineHeight = 19.5.sp,
        )
    }
}
