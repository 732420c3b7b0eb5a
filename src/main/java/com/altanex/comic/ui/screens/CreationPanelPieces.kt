/*
 * Small pieces of the creation description panel: the state read/write helpers its action row
 * uses, the reference tiles, the selected-style chip, the prompt input, the inline action pills,
 * the panel background and the computation that turns the chosen references into the saved rows.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.altanex.comic.model.ArkAssetReference
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.VideoPromptReference
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import org.json.JSONArray

/** Call form of [CreationMode.isVideo] used by the creation screens. */
internal fun CreationMode.isVideo(): Boolean = isVideo

internal fun readMode(state: MutableState<CreationMode>): CreationMode = state.value
internal fun readPrompt(state: MutableState<String>): String = state.value
internal fun readStyle(state: MutableState<String>): String = state.value
internal fun readTemplateTitle(state: MutableState<String>): String = state.value
internal fun writePrompt(state: MutableState<String>, value: String) { state.value = value }
internal fun writeStyle(state: MutableState<String>, value: String) { state.value = value }
internal fun writeSampleSelection(state: MutableState<String>, value: String) { state.value = value }
internal fun writeTemplateTitle(state: MutableState<String>, value: String) { state.value = value }
internal fun writeImageRefs(state: MutableState<List<String>>, value: List<String>) { state.value = value }
internal fun writeVideoRefs(state: MutableState<List<String>>, value: List<String>) { state.value = value }
internal fun writeImageAssetRows(state: MutableState<String>, value: String) { state.value = value }
internal fun writeVideoAssetRows(state: MutableState<String>, value: String) { state.value = value }
internal fun writeShowCamera(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** The four saved forms of the chosen references, written together by the description panel. */
internal data class PromptReferenceRows(
    val images: List<String>,
    val imageAssets: String,
    val videoAssets: String,
    val textVideoAssets: String,
)

/**
 * Local images keep their order without blanks or repeats, at most as many as referencePrefix
 * names; the asset list is saved as JSON rows under the mode it belongs to.
 */
internal fun promptReferences(
    prompt: String,
    images: List<String>,
    assets: List<ArkAssetReference>,
    mode: CreationMode,
    referencePrefix: List<String>,
): PromptReferenceRows {
    val kept = images.filter { it.isNotBlank() }.distinct()
        .let { if (referencePrefix.isNotEmpty()) it.take(maxOf(referencePrefix.size, 1)) else it }
    val rows = JSONArray(assets.map { it.savedJson() }).toString()
    return PromptReferenceRows(
        images = kept,
        imageAssets = if (mode == CreationMode.IMAGE_IMAGE) rows else "[]",
        videoAssets = if (mode == CreationMode.IMAGE_VIDEO) rows else "[]",
        textVideoAssets = if (mode == CreationMode.TEXT_VIDEO) rows else "[]",
    )
}

/** Labels an asset tile by type and its number among the assets of that type: 图片1, 视频2, 音频1. */
internal fun arkReferenceLabel(references: List<ArkAssetReference>, index: Int): String {
    val reference = references[index]
    val number = references.take(index + 1).count { it.type == reference.type }
    val kind = when (reference.type) {
        "Video" -> "视频"
        "Audio" -> "音频"
        else -> "图片"
    }
    return "$kind$number"
}

/** Records the slot to fill and opens the library sources when they may be picked, else the gallery sources. */
internal fun addImageReference(
    canPickLibraryReferences: Boolean,
    targetSlot: MutableIntState,
    showReferenceSources: MutableState<Boolean>,
    showSources: MutableState<Boolean>,
) {
    targetSlot.intValue = -1
    if (canPickLibraryReferences) showReferenceSources.value = true else showSources.value = true
}

/** The translucent rounded panel behind the creation description. */
internal fun Modifier.creationPanel(): Modifier =
    clip(RoundedCornerShape(12.dp))
        .background(Color.White.copy(alpha = 0.06f))
        .border(0.5.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(12.dp))

@Composable
internal fun CreationReferenceTile(
    model: String,
    label: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    tagFirstTile: Boolean = false,
    showAddIcon: Boolean = false,
    onClick: () -> Unit,
    onRemove: () -> Unit,
) {
    Box(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .border(if (selected) 1.dp else 0.5.dp, if (selected) cyan.copy(alpha = 0.5f) else Color.White.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
            .then(if (tagFirstTile && model.isBlank()) Modifier.testTag("creation-add-reference") else Modifier)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (model.isEmpty()) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (showAddIcon) Icon(Icons.Outlined.Add, null, tint = paperWhite, modifier = Modifier.size(20.dp))
                Text(label, color = mutedWhite, fontSize = 11.sp)
            }
        } else {
            AsyncImage(model = model, contentDescription = label, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            Text(
                label,
                color = paperWhite,
                fontSize = 10.sp,
                modifier = Modifier.align(Alignment.BottomStart).background(Color.Black.copy(alpha = 0.5f)).padding(horizontal = 4.dp),
            )
            Icon(
                Icons.Outlined.Close,
                "移除$label",
                tint = paperWhite,
                modifier = Modifier.align(Alignment.TopEnd).size(18.dp).background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onRemove),
            )
        }
    }
}

@Composable
internal fun CreationArkReferenceTile(
    reference: ArkAssetReference,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onRemove: () -> Unit,
) {
    CreationReferenceTile(
        model = reference.previewUrl.ifBlank { " " },
        label = label,
        modifier = modifier,
        selected = true,
        onClick = onClick,
        onRemove = onRemove,
    )
}

@Composable
internal fun CreationSelectedChip(text: String, modifier: Modifier = Modifier, fontSize: Int = 13) {
    Text(
        text,
        color = paperWhite,
        fontSize = fontSize.sp,
        maxLines = 1,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(cyan.copy(alpha = 0.16f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/**
 * The prompt field. With reference hints on, a line under it tells how many images, videos and
 * audios the prompt may name with @, and offers the known references as chips that insert their
 * alias.
 */
@Composable
internal fun CreationPromptInput(
    prompt: String,
    onPromptChange: (String) -> Unit,
    imageRefLimit: Int,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    videoRefLimit: Int = 0,
    audioRefLimit: Int = 0,
    promptReferences: List<VideoPromptReference> = emptyList(),
    referencePickerEnabled: Boolean = false,
    showReferenceHints: Boolean = false,
) {
    Column(modifier) {
        Box(Modifier.fillMaxWidth().weight(1f, fill = false)) {
            if (prompt.isEmpty()) Text(placeholder, color = mutedWhite, fontSize = 14.sp)
            BasicTextField(
                value = prompt,
                onValueChange = onPromptChange,
                textStyle = TextStyle(color = paperWhite, fontSize = 14.sp, lineHeight = 21.sp),
                cursorBrush = SolidColor(cyan),
                modifier = Modifier.fillMaxWidth().heightIn(min = 42.dp).testTag("creation-prompt"),
            )
        }
        if (showReferenceHints && (imageRefLimit + videoRefLimit + audioRefLimit) > 0) {
            Text(
                "可用 @ 引用：图片 $imageRefLimit · 视频 $videoRefLimit · 音频 $audioRefLimit",
                color = mutedWhite,
                fontSize = 11.sp,
            )
        }
        if (referencePickerEnabled && promptReferences.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                promptReferences.forEach { reference ->
                    CreationSelectedChip(
                        "@${reference.alias}",
                        fontSize = 11,
                        modifier = Modifier.clickable { onPromptChange("$prompt@${reference.alias} ") },
                    )
                }
            }
        }
    }
}

/** A small pill with an icon and a label in the panel's action row. */
@Composable
internal fun CreationInlineAction(label: String, icon: ImageVector, width: Dp = 64.dp, onClick: () -> Unit) {
    Row(
        Modifier
            .widthIn(min = width)
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.08f))
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
    ) {
        Icon(icon, null, tint = paperWhite, modifier = Modifier.size(14.dp))
        Text(label, color = paperWhite, fontSize = 12.sp)
    }
}

@Composable
internal fun CreationCameraAction(onClick: () -> Unit) {
    CreationInlineAction("运镜", Icons.Outlined.Videocam, onClick = onClick)
}

@Composable
internal fun CreationStyleAction(selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) cyan.copy(alpha = 0.16f) else Color.White.copy(alpha = 0.08f))
            .testTag("creation-style")
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(Icons.Outlined.Palette, null, tint = if (selected) cyan else paperWhite, modifier = Modifier.size(14.dp))
        Text("风格", color = if (selected) cyan else paperWhite, fontSize = 12.sp)
    }
}

/** The panel's action row as an object invoked with the FlowRow scope, like the panel itself. */
internal class CreateScreenFlowContent(
    private val initialSpec: GenerationSpec?,
    private val prompt: MutableState<String>,
    private val sampleSelection: MutableState<String>,
    private val mode: MutableState<CreationMode>,
    private val videoRefs: MutableState<List<String>>,
    private val videoAssetRows: MutableState<String>,
    private val supportsVideoAssetLibrary: Boolean,
    private val imageRefs: MutableState<List<String>>,
    private val imageAssetRows: MutableState<String>,
    private val templateTitle: MutableState<String>,
    private val style: MutableState<String>,
    private val showCamera: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(receiver: FlowRowScope) {
        receiver.CreationActionsRow(
            prompt, sampleSelection, mode, videoRefs, videoAssetRows, supportsVideoAssetLibrary,
            imageRefs, imageAssetRows, templateTitle, style, showCamera, initialSpec,
        )
    }
}
