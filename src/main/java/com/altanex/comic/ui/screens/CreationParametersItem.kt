/*
 * Renders the parameters row of a creation screen: a section title, then a clickable panel that
 * summarises the chosen count, quality, duration and ratio for the current mode. The row reads
 * state held by the caller through its MutableState fields and writes only showParameters, which
 * it sets to true on tap; the caller decides what that opens.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.CreationMode
import com.altanex.comic.ui.components.LanhuGlyph
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.paperWhite

private class CreationParametersItem(
    private val showParameters: MutableState<Boolean>,
    private val count: Int,
    private val quality: String,
    private val durationSeconds: Int,
    private val ratio: String,
    private val referenceLimitsVideoQuality: Boolean,
    private val videoQualityHint: String?,
    private val parametersConfigured: MutableState<Boolean>,
    private val mode: MutableState<CreationMode>,
) {
    @Composable
    fun LazyItemScope.Content() {
        CreationSectionTitle(
            title = "其他参数设置"
        )
        Spacer(Modifier.height(8.dp))
        // Modifier order matters here: clickable comes before padding, so the whole panel,
        // including its 17dp and 4dp insets, responds to taps, and heightIn keeps the row at least
        // 44dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .creationPanel()
                .testTag("creation-parameters")
                .clickable { showParameters.value = true }
                .padding(horizontal = 17.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // The branches are tried in order, so an unconfigured state always shows the
                // placeholder in paperWhite, whatever the mode; once configured, the text turns
                // cyan.
                Text(
                    text = when {
                        !parametersConfigured.value -> "请选择"
                        mode.value == CreationMode.STYLE_REDRAW -> "${count}张"
                        // For video modes the ratio "adaptive" is swapped for a fixed label:
                        // quality "720p", 5 seconds, ratio "adaptive" and count 2 give
                        // "720p·5s·自动比例·2条".
                        mode.value.isVideo() -> "$quality·${durationSeconds}s·${ratio.takeUnless { it == "adaptive" } ?: "自动比例"}·${count}条"
                        else -> "$quality·$ratio·${count}张"
                    },
                    color = if (parametersConfigured.value) cyan else paperWhite,
                    fontSize = 14.sp
                )
                // The hint appears only when the flag is set and a hint exists; the null check
                // also smart-casts the hint to String for Text.
                if (referenceLimitsVideoQuality && videoQualityHint != null) {
                    Text(
                        text = videoQualityHint,
                        modifier = Modifier
                            .padding(top = 2.dp, end = 8.dp)
                            .testTag("creation-video-quality-hint"),
                        color = cyan,
                        fontSize = 11.sp,
                        lineHeight = 16.sp
                    )
                }
            }
            LanhuGlyph(name = "caret_down", color = paperWhite, modifier = Modifier.size(14.dp))
        }
    }
}
