/*
 * Lays out the creation screen's quality choices as a grid of equally wide cards. The number of
 * columns comes from the measured text widths and the space available. An instance holds the
 * parameter states it shares with the screen. Invoking it inside a BoxWithConstraints measures the
 * labels, splits the qualities into rows and draws one card per quality. A click either sends a
 * non-Pro user to membership for a premium video quality, or writes the quality into the current
 * mode's state and then saves every parameter through saveParameters.
 */
package com.altanex.comic.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
import com.altanex.comic.model.premiumVideoQualities

/**
 * The mutable states are shared with the caller, so a click here updates the screen's own
 * parameter values.
 */
internal class CreateScreenQualityContent(
    private val visibleQualities: List<String>,
    private val mode: MutableState<CreationMode>,
    private val selectedQuality: String,
    private val isPro: Boolean,
    private val showParameters: MutableState<Boolean>,
    private val onMembership: () -> Unit,
    private val parametersConfigured: MutableState<Boolean>,
    private val videoQuality: MutableState<String>,
    private val imageQuality: MutableState<String>,
    private val initialSpec: GenerationSpec,
    private val videoRatio: MutableState<String>,
    private val imageRatio: MutableState<String>,
    private val videoCount: MutableIntState,
    private val imageCount: MutableIntState,
    private val duration: MutableFloatState,
    private val durationRange: IntRange,
    private val audioSync: MutableState<Boolean>,
    private val parameterPreferences: SharedPreferences,
    private val cloudGeneration: Boolean,
    private val videoModel: VideoModelCapability,
    private val imageModel: ImageModelCapability,
    private val parameterAccountKey: String
) {
    /**
     * Defined as an extension on BoxWithConstraintsScope so that constraints.maxWidth gives the
     * width the grid must fit into.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // Every label is measured in the selected text style, in lowercase in video mode, so each
        // column is wide enough for its widest possible rendering; an empty list gives 0.
        val labelWidth = visibleQualities.maxOfOrNull { quality ->
            measurer.measure(
                if (mode.value.isVideo) quality.lowercase() else quality,
                CreationSelectedQualityText,
                maxLines = 1
            ).size.width
        } ?: 0
        // Only video cards show subtitles, so image mode adds no subtitle width; the measured
        // string is the one shown for qualities other than 1080P and 4K.
        val secondaryWidth = if (mode.value.isVideo) measurer.measure(
            "生成速度更快",
            CreationQualitySubtitle,
            maxLines = 1
        ).size.width else 0
        val qualityGap = 8.dp
        // Column width is the wider of label and subtitle plus OptionPadding on both sides.
        val columnWidthPx = maxOf(labelWidth, secondaryWidth) + with(density) {
            OptionPadding.roundToPx() * 2
        }
        // The gap is added to both sides of the division because n cards need only n-1 gaps: a
        // 1000px width, 300px cards and a 20px gap give (1020)/(320)=3 columns, and coerceAtLeast
        // keeps one column when even one card is wider than the space.
        val gapPx = with(density) { qualityGap.roundToPx() }
        // How many equally wide quality cards fit into one row
        val columns = ((constraints.maxWidth + gapPx) / (columnWidthPx + gapPx)).coerceAtLeast(1)
        Column(verticalArrangement = Arrangement.spacedBy(qualityGap)) {
            // The last chunk may hold fewer qualities, and because each card has weight(1f) those
            // cards stretch to fill the row.
            for (rowQualities in visibleQualities.chunked(columns)) {
                // IntrinsicSize.Min together with fillMaxHeight on each card makes every card in
                // the row as tall as the tallest one.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(qualityGap),
                    verticalAlignment = Alignment.Top
                ) {
                    for (quality in rowQualities) {
                        // Premium marking applies only in video mode, even if an image quality has
                        // the same name.
                        val premium = mode.value.isVideo && quality in premiumVideoQualities
                        // Selection compares against the selectedQuality passed in, not against
                        // videoQuality or imageQuality.
                        val selected = selectedQuality == quality
                        // The click lambda is remembered with every captured value as a key, so it
                        // is rebuilt whenever any of them changes.
                        CreationParameterCard(
                            quality,
                            selected,
                            Modifier.weight(1f).fillMaxHeight().testTag("creation-quality-$quality"),
                            premium = premium,
                            subtitle = if (!mode.value.isVideo) {
                                null
                            } else {
                                when (quality) {
                                    "1080P" -> "画面质量更佳"
                                    "4K" -> "极致影视质感"
                                    else -> "生成速度更快"
                                }
                            },
                            textStyle = if (mode.value.isVideo && selectedQuality == quality) {
                                CreationSelectedQualityText
                            } else {
                                CreationQualityText
                            },
                            onClick = remember(
                                premium,
                                isPro,
                                showParameters,
                                onMembership,
                                parametersConfigured,
                                mode,
                                videoQuality,
                                imageQuality,
                                quality,
                                initialSpec,
                                videoRatio,
                                imageRatio,
                                videoCount,
                                imageCount,
                                duration,
                                durationRange,
                                audioSync,
                                parameterPreferences,
                                cloudGeneration,
                                videoModel,
                                imageModel,
                                parameterAccountKey
                            ) {
                                {
                                    // A premium quality without Pro closes the parameter panel and
                                    // opens membership, and leaves every quality state unchanged.
                                    if (premium && !isPro) {
                                        showParameters.value = false
                                        onMembership()
                                    } else {
                                        // The quality is written before saveParameters runs, so
                                        // the saved snapshot already holds the new choice.
                                        parametersConfigured.value = true
                                        if (mode.value.isVideo) videoQuality.value = quality else imageQuality.value = quality
                                        saveParameters(initialSpec, durationRange, parameterPreferences, mode, videoQuality, imageQuality, videoRatio, imageRatio, videoCount, imageCount, duration, audioSync, cloudGeneration, videoModel, imageModel, parameterAccountKey)
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
