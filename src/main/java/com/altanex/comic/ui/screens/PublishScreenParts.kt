/*
 * Pieces of the publish screen: the asset card with the title and description fields, the notice
 * for AI-generated assets with its declaration toggle, and the small labels and icon of the
 * warning dialog, the preview buttons and the completion banner.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/**
 * The publish form's card: the asset preview on top, then the title and description fields, all
 * drawn by PublishFormItem. A tap on the preview (or on the empty source button) opens the album
 * through onOpenAlbum.
 */
@Composable
fun LazyItemScope.PublishAssetSection(
    asset: LocalAsset?,
    enabled: Boolean,
    onOpenAlbum: () -> Unit,
    fallbackAspectRatio: Float,
    previewExpanded: MutableState<Boolean>,
    description: MutableState<String>,
    title: MutableState<String>,
) {
    // PublishFormItem raises a flag when the sources are asked for; it is turned into one
    // onOpenAlbum call and lowered again.
    val sources = remember { mutableStateOf(false) }
    LaunchedEffect(sources.value) {
        if (sources.value) {
            sources.value = false
            onOpenAlbum()
        }
    }
    PublishFormItem(asset, enabled, sources, fallbackAspectRatio, previewExpanded, description, title)(this)
}

/**
 * Shown for assets made by the generator: says the work is AI-generated and lets the user declare
 * it before publishing.
 */
@Composable
fun GeneratedAssetNotice(
    asset: LocalAsset,
    declared: MutableState<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth().testTag("publish-ai-notice-${asset.id}"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LanhuChoiceIndicator(declared.value, { declared.value = it }, Modifier.testTag("publish-ai-declared"), accent = cyan)
        Text("此作品由 AI 生成，发布时将标注「AI 生成」", color = mutedWhite, fontSize = 13.sp, lineHeight = 19.5.sp)
    }
}

/** Confirm label of the publish warning dialog. */
@Composable
fun dismissButtonLabel() {
    Text("知道了")
}

/** Title of the publish warning dialog. */
@Composable
fun warningDialogTitle() {
    Text("提示")
}

/** Close icon of the publish completion banner. */
@Composable
fun publishCompletionCloseIcon() {
    Icon(Icons.Rounded.Close, contentDescription = "关闭", tint = paperWhite)
}

/** Label of the preview's source button, shown while no asset is chosen. */
internal val SourcesButtonContent: @Composable RowScope.() -> Unit = {
    Text("选择图片或视频", color = cyan, fontSize = 14.sp)
}

/** Icon of the preview's play button over a video still. */
internal val PlayButtonContent: @Composable () -> Unit = {
    Icon(Icons.Rounded.PlayArrow, contentDescription = "播放", tint = paperWhite)
}
