/*
 * The pieces the server template detail is drawn from: the catalog spec and its video qualities,
 * the reference loader and its check, the detail page itself, the upload guide, the reference
 * check overlay and the hint that hands the finished spec to the cloud submit dialog.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.VideoModelCapability
import com.altanex.comic.model.premiumVideoQualities
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The generation spec a catalog template carries in its config_json "spec", or null. */
fun catalogSpec(row: JSONObject): JSONObject? = catalogConfig(row).optJSONObject("spec")

/**
 * Qualities the template's video model offers for its mode; premium qualities only with a video
 * membership. No model gives an empty list.
 */
fun templateVideoQualities(spec: JSONObject?, model: VideoModelCapability?, member: Boolean): List<String> {
    val mode = CreationMode.entries.firstOrNull { it.name == spec?.optString("mode") } ?: return emptyList()
    return model?.qualitiesFor(mode, mode != CreationMode.TEXT_VIDEO).orEmpty()
        .filter { member || it !in premiumVideoQualities }
}

/** The loader the template screens read references with; tests and previews may provide another. */
val LocalTemplateReferenceLoader = staticCompositionLocalOf<TemplateReferenceLoader> { DefaultTemplateReferenceLoader }

/** Decodes a picked reference image off the main thread; an unreadable image throws. */
suspend fun validateTemplateReference(context: Context, uri: Uri): Bitmap = withContext(Dispatchers.IO) {
    val bitmap = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
    checkNotNull(bitmap) { "图片无法读取，请重新选择" }
}

/** The detail page of one server template: cover, picker of the others, quality, cost and actions. */
@Composable
internal fun TemplateDetailPresentation(
    title: String,
    titles: List<String>,
    index: Int,
    showPreview: Boolean,
    selectedBitmap: Bitmap?,
    quality: String,
    qualities: List<String>,
    onBack: () -> Unit,
    onSelect: (Int) -> Unit,
    onCreate: () -> Unit,
    onQuality: (String) -> Unit,
    onUse: () -> Unit,
    onGenerate: () -> Unit,
    cost: Int?,
    notice: String?,
    noticeActionText: String,
    onNoticeAction: (() -> Unit)?,
    descriptionText: String,
    coverCaption: String,
    submissionHint: (@Composable () -> Unit)?,
    videoPreview: (@Composable (Modifier) -> Unit)?,
    cover: @Composable (Int, Modifier) -> Unit,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        DetailTopBar(title, onBack)
        val coverModifier = Modifier.fillMaxWidth().aspectRatio(1f)
        when {
            showPreview && selectedBitmap != null -> Image(
                selectedBitmap.asImageBitmap(),
                contentDescription = title,
                modifier = coverModifier.testTag("template-reference-preview"),
                contentScale = ContentScale.Crop,
            )
            videoPreview != null -> videoPreview(coverModifier)
            else -> cover(index, coverModifier)
        }
        if (coverCaption.isNotBlank()) Text(coverCaption, color = MutedWhite, fontSize = 12.sp)
        if (descriptionText.isNotBlank()) Text(descriptionText, color = PaperWhite, fontSize = 14.sp)
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            titles.forEachIndexed { position, name ->
                TextButton(onClick = { onSelect(position) }) {
                    Text(name, color = if (position == index) PaperWhite else MutedWhite)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            qualities.forEach { option ->
                TextButton(onClick = { onQuality(option) }) {
                    Text(option, color = if (option == quality) PaperWhite else MutedWhite)
                }
            }
        }
        if (notice != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(notice, color = MutedWhite, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { onNoticeAction?.invoke() }, enabled = onNoticeAction != null) { Text(noticeActionText) }
            }
        }
        Text(cost?.let { "消耗 $it 算力" } ?: "算力待确认", color = MutedWhite, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (showPreview) {
                TextButton(onClick = onCreate, modifier = Modifier.testTag("template-reupload")) { Text("重新上传") }
                Button(onClick = onUse, modifier = Modifier.testTag("template-use")) { Text("生成") }
            } else {
                Button(onClick = onGenerate, modifier = Modifier.testTag("template-generate")) { Text("做同款") }
            }
        }
    }
    submissionHint?.invoke()
}

/** The guide shown before a reference is picked; import moves on to the gallery. */
@Composable
internal fun TemplateUploadGuide(onClose: () -> Unit, onImport: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color(0x99000000)).clickable(onClick = onClose), contentAlignment = Alignment.Center) {
        Column(Modifier.testTag("template-upload-guide"), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("上传一张清晰的正面照片作为参考图", color = PaperWhite, fontSize = 14.sp)
            Button(onClick = onImport, modifier = Modifier.testTag("template-upload-import")) { Text("上传图片") }
        }
    }
}

/** The check card over the page while a reference is read, or after it was rejected. */
@Composable
internal fun TemplateCheckOverlay(isChecking: Boolean, errorMessage: String, onConfirmError: () -> Unit, onReupload: () -> Unit) {
    val content = TemplateCheckOverlayBoxContent(isChecking, onReupload, errorMessage)
    BoxWithConstraints(
        Modifier.fillMaxSize().clickable(enabled = !isChecking, onClick = onConfirmError),
        contentAlignment = Alignment.TopCenter,
    ) {
        with(content) { Content() }
    }
}

/**
 * Hands the finished template spec to the cloud submit dialog, keyed by the submission's text
 * (which carries its attempt id), so each submission starts from fresh dialog state, as
 * InlineCloudSubmission keys its dialog per attempt.
 */
@Composable
internal fun TemplateSubmitHint(submittingSpec: MutableState<String>, onSubmitted: (String) -> Unit) {
    key(submittingSpec.value) { ServerTemplateDetailSubmitDialog(submittingSpec, onSubmitted) }
}

/**
 * The local template gallery's form of the detail page: the reference check decides between
 * reupload-and-generate and the "做同款" upload start, and the cover caption gives the duration.
 */
@Composable
internal fun TemplateDetailPresentation(
    selectedTitle: String,
    templateTitles: List<String>,
    selectedIndex: Int,
    replayCheckVisible: Boolean,
    referenceBitmap: Bitmap?,
    videoQuality: String,
    videoQualityOptions: List<String>,
    onBack: () -> Unit,
    onSelectTemplate: (Int) -> Unit,
    onReplayCheck: () -> Unit,
    onVideoQualityChange: (String) -> Unit,
    onGenerate: () -> Unit,
    onUpload: () -> Unit,
    durationSeconds: Int,
    artwork: @Composable (Int, Modifier) -> Unit,
) = TemplateDetailPresentation(
    selectedTitle, templateTitles, selectedIndex, replayCheckVisible, referenceBitmap, videoQuality, videoQualityOptions,
    onBack, onSelectTemplate, onCreate = onReplayCheck, onQuality = onVideoQualityChange, onUse = onGenerate, onGenerate = onUpload,
    cost = null, notice = null, noticeActionText = "", onNoticeAction = null, descriptionText = "",
    coverCaption = "时长 ${durationSeconds}s", submissionHint = null, videoPreview = null, cover = artwork,
)
