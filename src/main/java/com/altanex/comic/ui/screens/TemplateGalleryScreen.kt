/*
 * Shows a gallery of built-in and saved generation templates and walks the user from picking a
 * template, through choosing and checking a reference image, to starting generation. One
 * composable holds all flow state: which template is pending or open, which overlay is showing,
 * and the chosen reference URI. Most of that state is saveable, so it survives recreation. Picking
 * a template leads to the upload guide, then the gallery picker, then an async decode check;
 * success opens the detail view and failure shows the check overlay. TemplateArtwork crops each
 * built-in template's preview tile from one sprite sheet by list position.
 */
package com.altanex.comic.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.R
import com.altanex.comic.media.GalleryPickerConfig
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.model.preferredVideoQuality
import com.altanex.comic.model.videoGenerationQualities
import com.altanex.comic.ui.components.pageHorizontalPadding
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Order matters here: TemplateArtwork picks the preview tile by index in this list, and the detail
 * view's selectedIndex and onSelectTemplate index into it, so reordering changes which artwork
 * each template shows. Titles also serve as the lookup key for selectedTitle and pendingTitle, so
 * they must stay unique.
 */
internal val creationTemplates = listOf(
    CreationTemplate(
        "日系剧场版",
        "日系",
        "黄昏都市街巷，电影级剧场演出分镜，人物线条干净柔和，镜头缓慢环绕推进。",
    ),
    CreationTemplate(
        "赛博都市",
        "赛博",
        "雨夜未来都市高空，粉紫色霓虹在摩天楼间闪烁，机械少女站在悬空管道上。",
    ),
    CreationTemplate(
        "国风幻想",
        "国漫",
        "云海仙山，白衣剑客踏鹤而行，水墨淡彩与电影光影交织。",
    ),
    CreationTemplate(
        "萌宠变身",
        "萌宠",
        "一只橘猫跃起后变身为披风英雄，镜头跟随，动作自然流畅。",
    ),
    CreationTemplate(
        "热血高校",
        "动漫",
        "放学后的天台对决，少年迎风站立，快速推镜与强烈逆光。",
    ),
    CreationTemplate(
        "梦幻治愈系",
        "治愈",
        "女孩在萤火森林中缓慢前行，柔和光晕、细腻发丝和轻微手持镜头。",
    ),
)

@Composable
fun TemplateGalleryScreen(
    onBack: () -> Unit,
    onUseTemplate: (String) -> Unit,
    onUseSpec: ((GenerationSpec) -> Unit)? = null,
) {
    val context = LocalContext.current
    // Saved templates are settings entries whose key starts with "template:", and each value is
    // parsed as a JSON GenerationSpec. This runs on every recomposition rather than being
    // remembered.
    val personalTemplates = VirtualSession.get(context).settings
        .filterKeys { it.startsWith("template:") }
        .map { (it.key to GenerationSpec.read(JSONObject(it.value))) }
    // This default value matches every template in the category filter below, so nothing is
    // filtered out.
    var category by rememberSaveable { mutableStateOf("全部") }
    // selectedTitle opens the detail view when it matches a built-in title. pendingTitle holds the
    // template waiting for a reference image and becomes selectedTitle only after the image passes
    // the check.
    var selectedTitle by rememberSaveable { mutableStateOf("") }
    var pendingTitle by rememberSaveable { mutableStateOf("") }
    var showUpload by rememberSaveable { mutableStateOf(false) }
    var showImportPicker by rememberSaveable { mutableStateOf(false) }
    var awaitingReference by rememberSaveable { mutableStateOf(false) }
    // showChecking and uploadError use plain remember, so an in-progress check or a pending error
    // is dropped on recreation. uploadedReference survives, and the effect below decodes it again.
    var showChecking by remember { mutableStateOf(false) }
    var uploadError by remember { mutableStateOf("") }
    var uploadedReference by rememberSaveable { mutableStateOf("") }
    // A Bitmap cannot be saved, so only its URI string is kept across recreation.
    val referenceBitmap = remember { mutableStateOf<Bitmap?>(null) }
    var videoQuality by rememberSaveable { mutableStateOf("720P") }
    // videoQuality keeps the raw choice, while selectedQuality is that choice resolved against the
    // offered options; the UI and the spec both use the resolved value.
    val selectedQuality = preferredVideoQuality(videoQuality, videoGenerationQualities)
    val controllerScope = rememberCoroutineScope()
    val detailTemplate = creationTemplates.firstOrNull { it.title == selectedTitle }
    val pendingTemplate = creationTemplates.firstOrNull { it.title == pendingTitle }

    // Remembers the chosen template and asks for a reference image first.
    fun useTemplate(template: CreationTemplate) {
        pendingTitle = template.title
        awaitingReference = true
        showUpload = true
    }

    // Decodes a saved reference again after recreation, when the URI survived but the bitmap did
    // not. If decoding fails, the reference is cleared and an error is shown, so the user has to
    // pick a new image.
    LaunchedEffect(uploadedReference) {
        if (uploadedReference.isNotBlank() && referenceBitmap.value == null) {
            try {
                referenceBitmap.value = validateTemplateReference(context, Uri.parse(uploadedReference))
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                uploadedReference = ""
                uploadError = "素材读取权限已失效，请重新选择图片"
            }
        }
    }

    val filteredTemplates = creationTemplates.filter { category == "全部" || it.category == category }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .templateGuideBlur(showUpload)
            .blur(if (showImportPicker || showChecking || uploadError.isNotBlank()) 10.dp else 0.dp),
    ) {
        // The column count comes from the content width, with the page padding removed on both
        // sides.
        val columns = mediaColumnCount(maxWidth - pageHorizontalPadding * 2, 2)
        if (detailTemplate != null) {
            TemplateDetailPresentation(
                selectedTitle = selectedTitle,
                templateTitles = creationTemplates.map { it.title },
                selectedIndex = creationTemplates.indexOf(detailTemplate),
                replayCheckVisible = awaitingReference || uploadedReference.isNotBlank(),
                referenceBitmap = referenceBitmap.value,
                videoQuality = selectedQuality,
                videoQualityOptions = videoGenerationQualities,
                onBack = {
                    selectedTitle = ""
                    awaitingReference = false
                },
                onSelectTemplate = { index ->
                    val next = creationTemplates[index]
                    selectedTitle = next.title
                    pendingTitle = next.title
                },
                onReplayCheck = { useTemplate(detailTemplate) },
                onVideoQualityChange = { videoQuality = it },
                onGenerate = {
                    if (uploadedReference.isNotBlank() && referenceBitmap.value != null) {
                        // The aspect ratio and the 12-second duration are fixed here; the duration
                        // matches the durationSeconds passed to the detail view.
                        val spec = GenerationSpec(
                            mode = CreationMode.IMAGE_VIDEO,
                            prompt = detailTemplate.prompt,
                            references = listOf(uploadedReference),
                            ratio = "9:16",
                            quality = selectedQuality,
                            duration = 12,
                            templateTitle = detailTemplate.title,
                        )
                        // Without onUseSpec, the caller receives only the prompt text, and the
                        // reference and quality are dropped.
                        if (onUseSpec != null) onUseSpec(spec) else onUseTemplate(detailTemplate.prompt)
                    } else {
                        // If no reference has been loaded, pressing generate restarts the upload
                        // flow instead of generating.
                        useTemplate(detailTemplate)
                    }
                },
                onUpload = { useTemplate(detailTemplate) },
                durationSeconds = 12,
                artwork = { index, artworkModifier -> TemplateArtwork(index, artworkModifier) },
            )
        } else LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = pageHorizontalPadding, top = 0.dp, end = pageHorizontalPadding, bottom = 34.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { TemplateGalleryHeader(onBack) }
            item { TemplateCategoryBar(category) { category = it } }
            // Settings keys are unique, so they serve as stable lazy item keys.
            items(personalTemplates, key = { it.first }) { (key, spec) ->
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .height(182.dp)
                    .clickable { onUseSpec?.invoke(spec) ?: onUseTemplate(spec.prompt) }
                    .padding(12.dp)) {
                    Column(verticalArrangement = Arrangement.SpaceBetween) {
                        Text(key.removePrefix("template:"), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                        Text(spec.prompt, color = Color.White.copy(alpha = .72f), fontSize = 11.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                        Text("套用模板", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // For example, six templates at 2 columns make three rows; a category that matches one
            // template makes a single row with one item.
            items(filteredTemplates.chunked(columns)) { rowTemplates ->
                TemplateGalleryRow(
                    templates = rowTemplates,
                    columns = columns,
                    onOpen = { selectedTitle = it.title },
                    onUse = { useTemplate(it) },
                )
            }
        }
    }
    // Drawn after the gallery so the picker lies over it.
    if (showImportPicker) {
        GalleryPickerScreen(
            config = GalleryPickerConfig(),
            onClose = { showImportPicker = false },
            onPicked = { selections ->
                showImportPicker = false
                selections.firstOrNull()?.let { selection ->
                    showChecking = true
                    uploadError = ""
                    // Decoding runs in a coroutine tied to this composition, so leaving the screen
                    // cancels it. The bitmap is assigned before the URI, so the LaunchedEffect
                    // keyed on uploadedReference finds a non-null bitmap and skips a second
                    // decode.
                    controllerScope.launch {
                        try {
                            val uri = selection.uri
                            referenceBitmap.value = validateTemplateReference(context, uri)
                            uploadedReference = selection.uri.toString()
                            // The pending template opens in detail only after a successful check;
                            // on failure the user stays where they were and sees the error
                            // overlay.
                            pendingTemplate?.let { selectedTitle = it.title }
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (_: Exception) {
                            uploadError = "素材读取失败，请换一张图片重试"
                        } finally {
                            // This clears the spinner on success, failure and cancellation alike.
                            showChecking = false
                        }
                    }
                }
            },
            history = LocalWorkspace.get(context).historyAssets.filterNot { it.video }.map { it.toGalleryMedia() },
        )
    }
    if (showUpload) {
        TemplateUploadGuide(
            onClose = { showUpload = false },
            onImport = {
                showUpload = false
                showImportPicker = true
            },
        )
    }
    // The overlay stays up while checking or while an error is pending. Reupload reopens the guide
    // and leaves pendingTitle unchanged, so the same template continues.
    if (showChecking || uploadError.isNotBlank()) {
        TemplateCheckOverlay(
            isChecking = showChecking,
            errorMessage = uploadError,
            onConfirmError = { uploadError = "" },
            onReupload = {
                uploadError = ""
                showUpload = true
            },
        )
    }
}

@Composable
fun TemplateArtwork(index: Int, modifier: Modifier) {
    val context = LocalContext.current
    // Crops one 340x340 tile out of the shared template sprite sheet.
    val bitmap = remember(index) {
        // inScaled = false decodes the sheet at its native pixel size, so the fixed crop
        // coordinates line up on any screen density.
        BitmapFactory.Options().apply { inScaled = false }
            .let { options -> BitmapFactory.decodeResource(context.resources, R.drawable.lanhu_creation_templates_source, options) }
            .let { spriteSheet ->
                try {
                    // Even indices take the left column and odd ones the right, and index / 2
                    // selects the row; for example, index 3 gives x 386 and y 764. Valid indices
                    // run from 0 to 5, which covers the six entries of creationTemplates.
                    val x = if (index % 2 == 0) 24 else 386
                    val y = listOf(292, 764, 1237)[index / 2]
                    Bitmap.createBitmap(spriteSheet, x, y, 340, 340)
                } finally {
                    // The full sheet is recycled once the tile is cut, and remember(index) limits
                    // decoding of the whole sheet to once per index while the call stays in
                    // composition.
                    spriteSheet.recycle()
                }
            }
            .asImageBitmap()
    }
    // Crop with TopCenter fills the given bounds and trims the bottom or sides of the square tile
    // instead of letterboxing it.
    Image(
        bitmap = bitmap,
        contentDescription = null,
        modifier = modifier.background(Color(0xFF171721)),
        contentScale = ContentScale.Crop,
        alignment = Alignment.TopCenter,
    )
}
