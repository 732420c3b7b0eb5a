/*
 * Renders one lazy-list item of the creation screen: a prompt heading with a character counter,
 * the reference and asset box, and an over-limit warning, in that order. The class receives every
 * value and state holder from its caller and passes most of them straight into
 * ReferenceBoxContent, so both share the same MutableState objects. The length-related values
 * (promptLength, promptLimit, promptTooLong) are only read here, never recomputed, so the counter
 * colour and the warning always agree.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.model.ArkAssetReference
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.VideoPromptReference
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.MutedWhite

/**
 * The MutableState and MutableIntState fields are passed on by reference, so writes made inside
 * ReferenceBoxContent change the same state the caller holds. Plain Boolean, Int and List fields
 * are fixed when the instance is built, so a new instance is needed to show changed values.
 */
internal class CreateScreenItemContent(
    private val promptTooLong: Boolean,
    private val promptLimit: Int,
    private val mode: MutableState<CreationMode>,
    private val promptLength: Int,
    private val cloudGeneration: Boolean,
    private val assetReferences: List<ArkAssetReference>,
    private val canPickLibraryReferences: Boolean,
    private val showVideoImageAddTile: Boolean,
    private val isReediting: Boolean,
    private val videoRefs: MutableState<List<String>>,
    private val prompt: MutableState<String>,
    private val initialTemplate: String?,
    private val assetError: String?,
    private val showStyles: MutableState<Boolean>,
    private val references: List<String>,
    private val promptReferenceChoices: List<VideoPromptReference>,
    private val cameraChoices: List<String>,
    private val templateTitle: MutableState<String?>,
    private val sampleSelection: MutableState<String?>,
    private val showArkAssets: MutableState<Boolean>,
    private val imageRefs: MutableState<List<String>>,
    private val imageAssetRows: MutableState<String>,
    private val videoAssetRows: MutableState<String>,
    private val textVideoAssetRows: MutableState<String>,
    private val targetSlot: MutableIntState,
    private val showReferenceSources: MutableState<Boolean>,
    private val showSources: MutableState<Boolean>,
    private val previewReferenceIndex: MutableIntState,
    private val style: MutableState<String>,
    private val showCamera: MutableState<Boolean>,
    private val initialSpec: GenerationSpec?,
    private val supportsVideoAssetLibrary: Boolean
) {
    // This is an extension on LazyItemScope, so it can only be called from inside a lazy list item
    // block. Reading mode.value here makes a mode change recompose the whole item.
    @Composable
    fun LazyItemScope.Content() {
        // In IMAGE_VIDEO mode both the heading row and its 8 dp spacer are skipped. The reference
        // box and the warning are still shown.
        if (mode.value != CreationMode.IMAGE_VIDEO) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The heading says video description for video modes and image description
                // otherwise. It is marked required only when the mode is not a video mode.
                CreationSectionTitle(if (mode.value.isVideo()) "视频描述" else "图片描述", required = !mode.value.isVideo())
                // The character counter only appears once the prompt reaches the limit
                if (promptLength >= promptLimit) {
                    // The colour follows the caller's promptTooLong flag, not the comparison
                    // above. For example, with a limit of 500, a length of 500 and a false flag
                    // shows "500/500" in MutedWhite, while a length of 520 and a true flag shows
                    // it in Coral.
                    Text(
                        text = "$promptLength/$promptLimit",
                        color = if (promptTooLong) Coral else MutedWhite,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 19.5.sp
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
        }

        // A new ReferenceBoxContent is built on every recomposition of this item. It is invoked
        // with the BoxWithConstraints scope, so it can size itself from the available width.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
            content = {
                ReferenceBoxContent(
                    cloudGeneration = cloudGeneration,
                    assetReferences = assetReferences,
                    canPickLibraryReferences = canPickLibraryReferences,
                    showVideoImageAddTile = showVideoImageAddTile,
                    isReediting = isReediting,
                    videoRefs = videoRefs,
                    mode = mode,
                    prompt = prompt,
                    initialTemplate = initialTemplate,
                    assetError = assetError,
                    showStyles = showStyles,
                    references = references,
                    promptReferenceChoices = promptReferenceChoices,
                    cameraChoices = cameraChoices,
                    templateTitle = templateTitle,
                    sampleSelection = sampleSelection,
                    showArkAssets = showArkAssets,
                    imageRefs = imageRefs,
                    imageAssetRows = imageAssetRows,
                    videoAssetRows = videoAssetRows,
                    textVideoAssetRows = textVideoAssetRows,
                    targetSlot = targetSlot,
                    showReferenceSources = showReferenceSources,
                    showSources = showSources,
                    previewReferenceIndex = previewReferenceIndex,
                    style = style,
                    showCamera = showCamera,
                    initialSpec = initialSpec,
                    supportsVideoAssetLibrary = supportsVideoAssetLibrary
                ).invoke(this)
            }
        )

        // The warning depends only on promptTooLong, so it also appears in IMAGE_VIDEO mode, where
        // the counter heading is hidden.
        if (promptTooLong) {
            // For video modes the message counts description, style and camera movement together
            // against promptLimit; other modes count description and style. The test tag uses the
            // same video check, so UI tests can tell the two warnings apart.
            Text(
                text = "${if (mode.value.isVideo()) "描述、风格和运镜" else "描述和风格"}合计最多 $promptLimit 字，请缩短后再生成。",
                modifier = Modifier
                    .padding(top = 6.dp)
                    .testTag(if (mode.value.isVideo()) "creation-video-prompt-limit" else "creation-image-prompt-limit"),
                color = Coral,
                fontSize = 12.sp
            )
        }
    }
}
