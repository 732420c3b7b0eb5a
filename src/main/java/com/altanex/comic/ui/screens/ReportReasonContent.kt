/*
 * The reason grid of the report sheet: each titled group of reasons laid out in columns, with the
 * tapped reasons kept in the caller's selected state (see SocialReportSectionsContent).
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

/**
 * Draws options (group title to reasons). twoColumn gives two columns instead of three; measurer
 * sizes the rows to the wrapped labels (a fresh one when null). A comment report keeps one reason
 * selected at a time.
 */
@Composable
internal fun BoxWithConstraintsScope.reportReasonContent(
    options: List<Pair<String, List<String>>>,
    selected: MutableState<List<String>>,
    singleSelection: Boolean,
    reportLayout: Boolean,
    wideSingleColumn: Boolean,
    centerContent: Boolean,
    twoColumn: Boolean,
    measurer: TextMeasurer?,
    targetValid: Boolean,
    busy: Boolean,
    commentReport: Boolean,
) {
    val textMeasurer = measurer ?: rememberTextMeasurer()
    SocialReportSectionsContent(
        largeText = twoColumn,
        density = LocalDensity.current,
        sections = options,
        textMeasurer = textMeasurer,
        shape = RoundedCornerShape(9.dp),
        busy = busy || !targetValid,
        selectedReasons = selected,
        commentReport = commentReport || singleSelection,
    )(this)
}
