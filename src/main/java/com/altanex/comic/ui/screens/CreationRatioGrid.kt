/*
 * Lays out the aspect-ratio choices as a grid sized to the widest label, and saves the choice when
 * one is tapped. Called inside a BoxWithConstraints scope, it measures every non-adaptive ratio
 * label, works out a column count from the box's maximum width, splits the ratios into rows and
 * draws one CreationParameterCard per ratio. A tap writes the chosen ratio into the video or image
 * ratio state, depending on the current mode, and marks the parameters as configured. It then
 * passes every shared state holder to saveParameters, so the whole parameter set is stored
 * together. The highlighted card comes from the plain ratio string passed in, not from the state
 * holders.
 */
package com.altanex.comic.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.ImageModelCapability
import com.altanex.comic.model.VideoModelCapability
import kotlin.ranges.IntRange

/**
 * The mutable state holders are shared with the caller, so writes made here show up wherever else
 * they are read, while ratio is a fixed string captured when the grid is built.
 */
private class CreationRatioGrid(
    private val ratios: List<String>,
    private val mode: MutableState<CreationMode>,
    private val ratio: String,
    private val cloudGeneration: Boolean,
    private val generationEnabled: Boolean,
    private val parametersConfigured: MutableState<Boolean>,
    private val videoRatio: MutableState<String>,
    private val imageRatio: MutableState<String>,
    private val initialSpec: GenerationSpec,
    private val videoQuality: MutableState<String>,
    private val imageQuality: MutableState<String>,
    private val videoCount: MutableIntState,
    private val imageCount: MutableIntState,
    private val duration: MutableFloatState,
    private val durationRange: IntRange,
    private val audioSync: MutableState<Boolean>,
    private val parameterPreferences: SharedPreferences,
    private val videoModel: VideoModelCapability,
    private val imageModel: ImageModelCapability,
    private val accountKey: String,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxWithConstraintsScope) {
                    // The adaptive option is left out of the measuring and the chunking because it
                    // is added later as a separate row.
                    val sizeRatios = ratios.filterNot { ratio -> ratio == "adaptive" }
                    val textMeasurer = rememberTextMeasurer()
                    val density = LocalDensity.current
                    // Video mode measures with the style that a selected video card uses, so the
                    // computed width also fits that card's label.
                    val optionTextStyle = if (mode.value.isVideo) CreationParameterHeading else CreationOptionText
                    // The card width is the widest label plus icon, icon gap and padding on both
                    // sides; with no size ratios the text part is 0 and only the fixed parts
                    // count.
                    val optionWidthPx = (sizeRatios.maxOfOrNull {
                        textMeasurer.measure(text = it, style = optionTextStyle, maxLines = 1).size.width
                    } ?: 0) + with(density) { RatioIconSize.roundToPx() + OptionIconGap.roundToPx() + OptionPadding.roundToPx() * 2 }
                    // This matches the 8.dp spacing of each Row, so the column math and the real
                    // layout use the same gap.
                    val optionGapPx = with(density) { 8.dp.roundToPx() }
                    // For example, with a max width of 1000px, a 16px gap and 300px options,
                    // (1000+16)/(316) = 3 columns, which is within the image limit of 4.
                    val maxColumns = if (mode.value.isVideo) 3 else 4
                    // As many options per row as fit the available width, within 1..maxColumns
                    val columns = ((boxScope.constraints.maxWidth + optionGapPx) / (optionWidthPx + optionGapPx)).coerceIn(1, maxColumns)
                    // The adaptive ratio always gets a row of its own at the end
                    val ratioRows = sizeRatios.chunked(columns).let { rows ->
                        if (ratios.contains("adaptive")) rows + listOf(listOf("adaptive")) else rows
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each card has weight(1f), so a shorter last row stretches its cards to
                        // fill the full width.
                        ratioRows.forEach { rowRatios ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Cards are disabled only when generation is in the cloud and
                                // generationEnabled is false; local generation keeps them
                                // clickable.
                                rowRatios.forEach { item ->
                                    CreationParameterCard(
                                        title = item,
                                        selected = ratio == item,
                                        modifier = Modifier
                                            .weight(1f)
                                            .testTag("creation-ratio-$item"),
                                        showIcon = true,
                                        enabled = !cloudGeneration || generationEnabled,
                                        textStyle = if (mode.value.isVideo && ratio == item) CreationParameterHeading else CreationOptionText,
                                        onClick = {
                                            parametersConfigured.value = true
                                            if (mode.value.isVideo) videoRatio.value = item else imageRatio.value = item
                                            saveParameters(
                                                initialSpec,
                                                durationRange,
                                                parameterPreferences,
                                                mode,
                                                videoQuality,
                                                imageQuality,
                                                videoRatio,
                                                imageRatio,
                                                videoCount,
                                                imageCount,
                                                duration,
                                                audioSync,
                                                cloudGeneration,
                                                videoModel,
                                                imageModel,
                                                accountKey,
                                            )
                                        },
                                    )
                                }
                            }
                        }
                    }
                
    }
}
