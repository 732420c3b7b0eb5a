/*
 * Renders the creation description panel: an optional template notice, a grid of reference tiles,
 * an optional style chip, the prompt input, camera chips and a bottom action row. All state is
 * hoisted into the MutableState fields the constructor receives. Tile clicks and removals write
 * back into those states, mostly through updatePromptReferences, which recomputes every
 * reference-derived state in one pass. The panel's minimum height is computed before layout from
 * the current mode, the number of tiles and the font scale, so the panel keeps its height when
 * tiles or text grow.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.model.ArkAssetReference
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.VideoPromptReference
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.cyan

/**
 * A composable lambda with a BoxWithConstraintsScope receiver, built as a class so the caller can
 * pass many hoisted states at once. Plain values are fixed for one instance, while the
 * MutableState fields are read and written during composition and in click handlers.
 */
internal class CreateScreenBoxContent(
    private val cloudGeneration: Boolean,
    private val assetReferences: List<ArkAssetReference>,
    private val canPickLibraryReferences: Boolean,
    private val showVideoImageAddTile: Boolean,
    private val isReediting: Boolean,
    private val videoRefs: MutableState<List<String>>,
    private val mode: MutableState<CreationMode>,
    private val prompt: MutableState<String>,
    private val initialTemplate: String,
    private val assetError: String?,
    private val showStyles: MutableState<Boolean>,
    private val references: List<String>,
    private val promptReferenceChoices: List<VideoPromptReference>,
    private val cameraChoices: List<String>,
    private val templateTitle: MutableState<String>,
    private val sampleSelection: MutableState<String>,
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
    private val initialSpec: GenerationSpec,
    private val supportsVideoAssetLibrary: Boolean,
) {
    // Reads receiver.maxWidth to size the tile grid, so it must be invoked inside a
    // BoxWithConstraints content block. It recomposes whenever any of the states it reads change.
    @Composable
        operator fun invoke(receiver: BoxWithConstraintsScope) {
            // A null argument means "keep the current value": videoRefs for images and the
            // constructor's assetReferences for assets. Removals pass only the list that changed.
            fun updatePromptReferences(
                images: List<String>? = null,
                assets: List<ArkAssetReference>? = null,
            ) {
                val nextImages = images ?: videoRefs.value
                val nextAssets = assets ?: assetReferences
                // The single result is written into imageRefs, the three asset-row strings and
                // videoRefs, so these states always come from the same calculation.
                promptReferences(
                    prompt = prompt.value,
                    images = nextImages,
                    assets = nextAssets,
                    mode = mode.value,
                    referencePrefix = references,
                ).also { spec ->
                    imageRefs.value = spec.images
                    imageAssetRows.value = spec.imageAssets
                    videoAssetRows.value = spec.videoAssets
                    textVideoAssetRows.value = spec.textVideoAssets
                    // videoRefs receives the same image list as imageRefs, so the local tile grid
                    // below reflects the recomputed list on the next recomposition.
                    videoRefs.value = spec.images
                }
            }

            val density = LocalDensity.current
            // The 12.dp padding on each side is subtracted, and the result is floored at 1.dp so
            // the divisions below never see a zero or negative width.
            val contentWidth = (receiver.maxWidth - 24.dp).coerceAtLeast(1.dp)
            val minTileSize = 62.dp
            // Measured in sp so the tile grows with the system font scale. At scale 1.0 this is
            // 39dp, so baseTileSize is max(62, 47) = 62dp. At scale 2.0 it is 78dp and the tile
            // becomes 86dp.
            val labelMinHeight = with(density) { 39.sp.toDp() }
            val baseTileSize = maxOf(minTileSize, labelMinHeight + 8.dp)
            // Capping at contentWidth keeps a single tile from overflowing a very narrow panel.
            val tileSize = baseTileSize.coerceAtMost(contentWidth)
            val tileGap = 8.dp
            // Counts how many tiles plus gaps fit, from one to four. Example: maxWidth 360dp gives
            // contentWidth 336dp, and (336 + 8) / (62 + 8) = 4.9 truncates to 4 columns.
            val columns = ((contentWidth + tileGap) / (tileSize + tileGap)).toInt().coerceIn(1, 4)
            // This must pick the same branch and add-tile rule as the grid rendered below.
            // Otherwise the height reserved for the grid would not match the tiles actually shown.
            val tileCount =
                when {
                    cloudGeneration && assetReferences.isNotEmpty() ->
                        assetReferences.size + if (canPickLibraryReferences) 1 else 0
                    else -> videoRefs.value.size + if (showVideoImageAddTile) 1 else 0
                }
            // Ceiling division. For example, 5 tiles in 4 columns gives 2 rows, and 0 tiles gives
            // 0 rows.
            val tileRows = (tileCount + columns - 1) / columns
            // Minimum panel height per mode; the image-video grid grows with its row count and tile size.
            val requiredHeight =
                when (mode.value) {
                    // Example: 3 rows of 62dp tiles gives 292 + 70 × 1 + 0 = 362dp. Two rows of
                    // 70dp tiles gives 292 + 0 + 8 × 2 = 308dp.
                    CreationMode.IMAGE_VIDEO ->
                        (if (tileRows > 1) 292.dp else 210.dp) +
                            70.dp * (tileRows - 2).coerceAtLeast(0) +
                            (tileSize - minTileSize) * tileRows
                    // Re-editing a frame video reserves the same taller height used for multi-row
                    // grids.
                    CreationMode.FRAME_VIDEO -> if (isReediting) 292.5.dp else 180.dp
                    CreationMode.STYLE_REDRAW -> 229.dp
                    else ->
                        if (prompt.value.isNotBlank()) 292.dp else if (mode.value.isVideo()) 180.dp else 229.dp
                }
            // 42.sp in dp equals 42dp at font scale 1.0, so the gap is zero. At scale 1.3 it
            // becomes 54.6dp, so 12.6dp is added to the panel's minimum height.
            val measuredInputHeight = with(density) { 42.sp.toDp() }
            val measurementSafetyGap = (measuredInputHeight - 42.dp).coerceAtLeast(0.dp)
            Column(
                modifier =
                    Modifier.fillMaxWidth()
                        .heightIn(min = requiredHeight + measurementSafetyGap)
                        .creationPanel()
                        .testTag("creation-description-panel")
                        .padding(12.dp),
            ) {
                // Because && binds tighter than ||, the initial template only counts when a prompt
                // is also present. A title or sample selection alone is enough to show the notice.
                if (
                    templateTitle.value.isNotBlank() ||
                        sampleSelection.value.isNotBlank() ||
                        initialTemplate.isNotBlank() && prompt.value.isNotBlank()
                ) {
                    // The text is chosen in priority order: the template title first, then a
                    // generic message when no sample is selected, then the sample name.
                    Text(
                        if (templateTitle.value.isNotBlank()) {
                            "已选模版：${templateTitle.value}"
                        } else if (sampleSelection.value.isBlank()) {
                            "已带入模版描述"
                        } else {
                            "已选模版：${sampleSelection.value}"
                        },
                        color = cyan,
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(9.dp))
                }
                if (mode.value == CreationMode.IMAGE_VIDEO) {
                    if (cloudGeneration && assetReferences.isNotEmpty()) {
                        val cloudItems =
                            assetReferences + if (canPickLibraryReferences) listOf<ArkAssetReference?>(null) else emptyList()
                        Column(verticalArrangement = Arrangement.spacedBy(tileGap)) {
                            cloudItems.withIndex().chunked(columns).forEach { rowItems ->
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement =
                                        Arrangement.spacedBy(tileGap),
                                ) {
                                    rowItems.forEach { item ->
                                        val asset = item.value
                                        // The null entry draws the add tile. Tapping it opens the
                                        // asset picker by setting showArkAssets.
                                        if (asset == null) {
                                            CreationReferenceTile(
                                                model = "",
                                                label = "添加参考",
                                                modifier = Modifier.size(tileSize),
                                                selected = true,
                                                tagFirstTile = true,
                                                showAddIcon = true,
                                                onClick = { showArkAssets.value = true },
                                                onRemove = {},
                                            )
                                        } else {
                                            val referenceIndex = item.index
                                            // Labels come from arkReferenceLabel using the global
                                            // index, so labels keep their numbering across rows.
                                            CreationArkReferenceTile(
                                                reference = asset,
                                                label =
                                                    arkReferenceLabel(assetReferences, referenceIndex),
                                                modifier = Modifier.size(tileSize),
                                                onClick = {
                                                    if (canPickLibraryReferences) {
                                                        // Tapping an existing asset only reopens the picker
                                                        // when library picks are allowed. Otherwise the
                                                        // click does nothing.
                                                        showArkAssets.value = true
                                                    }
                                                },
                                                onRemove = {
                                                    updatePromptReferences(
                                                        assets =
                                                            assetReferences.filterNot {
                                                                // The asset is removed by id, so every entry sharing
                                                                // that id is dropped. The rest of the list is then
                                                                // recomputed through updatePromptReferences.
                                                                it.id == asset.id
                                                            },
                                                    )
                                                },
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // An empty string is appended to mark the add tile. Any blank entry is
                        // treated as the add tile by the label and click logic below.
                        val localItems =
                            videoRefs.value + if (showVideoImageAddTile) listOf("") else emptyList()
                        Column(verticalArrangement = Arrangement.spacedBy(tileGap)) {
                            localItems.withIndex().chunked(columns).forEach { rowItems ->
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement =
                                        Arrangement.spacedBy(tileGap),
                                ) {
                                    rowItems.forEach { item ->
                                        val media = item.value
                                        // A global index from withIndex, so labels number 1, 2, 3
                                        // continuously across rows.
                                        val imageIndex = item.index
                                        CreationReferenceTile(
                                            model = media,
                                            label =
                                                if (media.isBlank()) {
                                                    "添加图片"
                                                } else {
                                                    "图片${imageIndex + 1}"
                                                },
                                            modifier = Modifier.size(tileSize),
                                            selected = true,
                                            tagFirstTile = true,
                                            showAddIcon = true,
                                            onClick = {
                                                if (media.isBlank()) {
                                                    // Blank media is the add tile, so tapping it starts
                                                    // adding an image. The hoisted states are passed
                                                    // through so the source dialogs can be opened and
                                                    // the target slot recorded.
                                                    addImageReference(
                                                        canPickLibraryReferences = canPickLibraryReferences,
                                                        targetSlot = targetSlot,
                                                        showReferenceSources = showReferenceSources,
                                                        showSources = showSources,
                                                    )
                                                } else {
                                                    // Tapping a filled tile records its index in
                                                    // previewReferenceIndex.
                                                    previewReferenceIndex.intValue = imageIndex
                                                }
                                            },
                                            onRemove = {
                                                updatePromptReferences(
                                                    images = videoRefs.value - media,
                                                )
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // The asset error only appears inside the image-to-video block and is hidden
                    // in every other mode.
                    if (assetError != null) {
                        Text(
                            assetError,
                            color = coral,
                            fontSize = 11.sp,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                }
                // The selected-style chip only appears in non-video modes with a chosen style.
                // Tapping it reopens the style picker.
                if (!mode.value.isVideo() && style.value.isNotBlank()) {
                    CreationSelectedChip(
                        style.value,
                        modifier =
                            Modifier.testTag("creation-selected-style")
                                .clickable { showStyles.value = true },
                    )
                    Spacer(Modifier.height(4.dp))
                }
                // With asset references present, the image limit is the number of references whose
                // type is exactly "Image". Otherwise it falls back to the size of the references
                // list. The video and audio limits are zero when there are no assets.
                val imageLimit =
                    if (assetReferences.isNotEmpty()) {
                        assetReferences.count { it.type == "Image" }
                    } else {
                        references.size
                    }
                val videoLimit = assetReferences.count { it.type == "Video" }
                val audioLimit = assetReferences.count { it.type == "Audio" }
                val enableReferenceHints = mode.value == CreationMode.IMAGE_VIDEO
                // The maximum grows with font scale, 140dp at scale 1.0, and never drops below the
                // 48dp minimum passed to heightIn.
                val maxPromptHeight =
                    with(density) { 140.sp.toDp() }.coerceAtLeast(48.dp)
                CreationPromptInput(
                    prompt = prompt.value,
                    onPromptChange = { prompt.value = it },
                    imageRefLimit = imageLimit,
                    modifier =
                        Modifier.fillMaxWidth()
                            .heightIn(min = 48.dp, max = maxPromptHeight),
                    placeholder =
                        when (mode.value) {
                            // Image-to-video and text-to-video share one placeholder. Unlisted
                            // modes fall through to a placeholder chosen by isVideo.
                            CreationMode.IMAGE_VIDEO,
                            CreationMode.TEXT_VIDEO,
                            -> "描述角色、场景、动作与镜头运动"
                            CreationMode.FRAME_VIDEO -> "选择首帧和尾帧图片，描述两幅画面之间的动作与镜头变化。"
                            CreationMode.STYLE_REDRAW -> "请描述你想转绘的图片效果，如:变成国漫风格"
                            CreationMode.IMAGE_IMAGE ->
                                if (cloudGeneration) {
                                    "描述要保留或修改的画面。"
                                } else {
                                    "请输入文字描述，即可生成图像"
                                }
                            else ->
                                if (mode.value.isVideo()) {
                                    "描述角色、场景、剧情氛围与镜头运动"
                                } else {
                                    "描述想生成的图片内容，例如：生成一张国风动漫，青山仙鹤，白衣少女，水墨淡彩图片"
                                }
                        },
                    videoRefLimit = videoLimit,
                    audioRefLimit = audioLimit,
                    promptReferences = promptReferenceChoices,
                    referencePickerEnabled = cloudGeneration,
                    showReferenceHints = enableReferenceHints,
                )
                // Camera chips appear only for video modes other than image-to-video, and only
                // when choices exist. The row scrolls horizontally instead of wrapping.
                if (mode.value.isVideo() && mode.value != CreationMode.IMAGE_VIDEO && cameraChoices.isNotEmpty()) {
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        cameraChoices.forEach {
                            // Every chip opens the same camera picker. The chip's own value is not
                            // passed to the click handler.
                            CreationSelectedChip(
                                it,
                                fontSize = 12,
                                modifier = Modifier.clickable { showCamera.value = true },
                            )
                        }
                    }
                    Spacer(Modifier.height(7.dp))
                }
                // The weighted spacer takes up the space the minimum height leaves over, keeping
                // the action row at the bottom of the panel.
                Spacer(Modifier.weight(1f))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The style action only exists in non-video modes. In video modes the FlowRow
                    // takes the whole row width.
                    if (!mode.value.isVideo()) {
                        CreationStyleAction(
                            selected = style.value.isNotBlank(),
                            onClick = { showStyles.value = true },
                        )
                    }
                    // Actions wrap onto extra lines when they don't fit, with items packed to the
                    // end edge and 5dp gaps.
                    FlowRow(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.End),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        // Follows the same pattern as this class: a scoped composable object built
                        // from shared states and invoked with the FlowRow scope as receiver.
                        CreateScreenFlowContent(
                            initialSpec,
                            prompt,
                            sampleSelection,
                            mode,
                            videoRefs,
                            videoAssetRows,
                            supportsVideoAssetLibrary,
                            imageRefs,
                            imageAssetRows,
                            templateTitle,
                            style,
                            showCamera,
                        ).invoke(this@FlowRow)
                    }
                }
            }
        }
}
