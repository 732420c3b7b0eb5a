/*
 * Renders one card of a publish form: a preview area on top, then a single-line title field, a
 * multi-line description field and a footer row. All of its state arrives as MutableState holders
 * owned by the caller, so any edit here writes straight into that shared state and the caller sees
 * it on the next recomposition. The sources flag is only ever set to true here, from the preview
 * area, and is never reset here. Text edits and the clear action are accepted only while editable
 * is true.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.PUBLISH_DESCRIPTION_LIMIT
import com.altanex.comic.model.PUBLISH_TITLE_LIMIT
import com.altanex.comic.model.takePublicationText
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkElevated
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.lanhuFontFamily
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/**
 * Holds no state of its own; every field is either a read-only input or a caller-owned
 * MutableState that invoke reads and writes during composition.
 */
internal class PublishFormItem(
    private val asset: LocalAsset?,
    private val editable: Boolean,
    private val sources: MutableState<Boolean>,
    private val previewAspect: Float,
    private val previewPlaying: MutableState<Boolean>,
    private val description: MutableState<String>,
    private val title: MutableState<String>,
) {
    /**
     * Builds the whole card each time it is composed, reading title, description and
     * previewPlaying so that changes to any of them recompose the card.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF151521))
                .border(0.5.dp, inkLine, RoundedCornerShape(10.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Fixed 196 dp preview box; it becomes clickable only when an asset exists, so an
            // empty card depends solely on PreviewContent's onLoadClick to raise the sources flag.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(196.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        Color(0xFF2B2B37),
                        RoundedCornerShape(10.dp),
                    )
                    .then(
                        if (asset != null) {
                            // Role.Button and the click label describe the action to accessibility
                            // services; with editable false the click is disabled but the
                            // semantics description is still applied.
                            Modifier
                                .clickable(
                                    enabled = editable,
                                    role = Role.Button,
                                    onClickLabel = "更换图片或视频",
                                    onClick = { sources.value = true },
                                )
                                .semantics(mergeDescendants = false) {
                                    contentDescription = "替换素材"
                                }
                        } else {
                            // With no asset the plain Modifier adds nothing, so the box is neither
                            // clickable nor given a content description.
                            Modifier
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Both the outer box click and onLoadClick set sources to true, so either route
                // gives the same result. onToggle flips previewPlaying, e.g. false becomes true on
                // the first tap and false again on the second.
                PublishFormPreview(previewAspect, asset, sources, editable, previewPlaying)(this)
            }
            Column(
                modifier = Modifier.padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 72.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Title editor; enabled = editable already blocks input, and the check inside
                    // onValueChange also keeps a read-only card from writing to title.
                    BasicTextField(
                        value = title.value,
                        onValueChange = {
                            if (editable) {
                                // The raw input is never stored directly; only the value returned
                                // by takePublicationText for 30 is written back to the shared
                                // title state.
                                title.value = takePublicationText(it, PUBLISH_TITLE_LIMIT)
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("publish-title"),
                        enabled = editable,
                        singleLine = true,
                        cursorBrush = SolidColor(cyan),
                        textStyle = TextStyle(color = paperWhite, fontSize = 16.sp, fontWeight = FontWeight.Medium, fontFamily = lanhuFontFamily, lineHeight = 24.sp),
                        decorationBox = { inner ->
                            Box(
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                // The placeholder sits beneath the inner field in the same Box, so
                                // the cursor stays visible. A title of only spaces still counts as
                                // blank and keeps the placeholder showing.
                                if (title.value.isBlank()) {
                                    Text("添加标题", color = mutedWhite, fontSize = 16.sp, fontWeight = FontWeight.Medium, fontFamily = lanhuFontFamily, lineHeight = 24.sp)
                                }
                                inner()
                            }
                        },
                    )
                    // The counter appears only once the title reaches 30 characters, for example a
                    // 30-character title shows "30/30"; shorter titles show nothing.
                    if (title.value.length >= PUBLISH_TITLE_LIMIT) {
                        Text(
                            "${title.value.length}/$PUBLISH_TITLE_LIMIT",
                            color = mutedWhite,
                            fontSize = 13.sp,
                            fontWeight = FontWeight(350),
                            lineHeight = 19.5.sp,
                        )
                    }
                }
                // Divider between the single-line title row and the description area.
                HorizontalDivider(color = inkLine)
                // Description editor, multi-line with a 120 dp minimum height, guarded by editable
                // in the same two ways as the title.
                BasicTextField(
                    value = description.value,
                    onValueChange = {
                        if (editable) {
                            // Same pattern as the title, with 800 passed to takePublicationText
                            // instead of 30.
                            description.value = takePublicationText(it, PUBLISH_DESCRIPTION_LIMIT)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 120.dp)
                        .padding(top = 16.dp)
                        .testTag("publish-description"),
                    enabled = editable,
                    singleLine = false,
                    cursorBrush = SolidColor(cyan),
                    textStyle = TextStyle(color = paperWhite, fontSize = 13.sp, fontWeight = FontWeight(350), fontFamily = lanhuFontFamily, lineHeight = 19.5.sp),
                    decorationBox = { inner ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // The weighted Box lets the placeholder and the inner field share the
                            // full row width, with the placeholder pinned to the top-left corner.
                            Box(
                                modifier = Modifier.weight(1f),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // Shown only while the description is blank, so whitespace-only
                                // input keeps the placeholder visible.
                                if (description.value.isBlank()) {
                                    Text("推荐理由 — 为啥今天要选这个动态图...", color = mutedWhite, fontSize = 13.sp, fontWeight = FontWeight(350), fontFamily = lanhuFontFamily, lineHeight = 19.5.sp)
                                }
                                inner()
                            }
                        }
                    },
                )
                // Footer row with the clear chip on the left and the description counter on the
                // right.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 32.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The clear chip needs an asset plus at least one non-blank text; with both
                    // texts blank, or no asset, nothing is drawn on the left.
                    if (asset != null && (title.value.isNotBlank() || description.value.isNotBlank())) {
                        // The click is disabled when editable is false, but the chip is still
                        // shown whenever the condition above holds.
                        Row(
                            modifier = Modifier
                                .heightIn(min = 30.dp)
                                .clip(RoundedCornerShape(20.dp))
                                .background(inkElevated)
                                .clickable(enabled = editable) {
                                    // Clears both text states at once; the asset and the sources
                                    // flag are left untouched, so the preview keeps its content.
                                    title.value = ""
                                    description.value = ""
                                }
                                .padding(horizontal = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // The icon has a null contentDescription because the "删除" text next to
                            // it already supplies the label.
                            Icon(
                                socialDeleteIcon,
                                contentDescription = null,
                                tint = paperWhite,
                                modifier = Modifier.size(16.dp),
                            )
                            Text(text = "删除", color = paperWhite, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 19.5.sp)
                        }
                    }
                    // The weighted spacer pushes the counter to the right edge whether or not the
                    // clear chip is present.
                    Spacer(modifier = Modifier.weight(1f))
                    // Shown once the description reaches 800 characters, for example "800/800",
                    // matching the value passed to takePublicationText.
                    if (description.value.length >= PUBLISH_DESCRIPTION_LIMIT) {
                        Text(
                            "${description.value.length}/$PUBLISH_DESCRIPTION_LIMIT",
                            color = mutedWhite,
                            fontSize = 13.sp,
                            fontWeight = FontWeight(350),
                            lineHeight = 19.5.sp,
                        )
                    }
                }
                // Bottom spacing inside the padded column, below the footer row.
                Spacer(modifier = Modifier.height(6.dp))
            }
        }
    }
}
