/*
 * Renders two library-grid pieces: a tile for a generation task described by a JSONObject, and a
 * duration badge for a local video asset. The tile takes its text from rememberGenerationProgress
 * when that gives a title, and otherwise from the task's state and mode fields. A task in manual
 * review shows a clock icon and a details hint instead of the loading indicator. The badge reads
 * the duration once per asset URI on the IO dispatcher, keeps it in remembered state, and draws
 * nothing until a positive value arrives.
 */
package com.altanex.comic.ui.screens

import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkLine
import com.altanex.comic.ui.theme.InkSurface
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
internal fun LibraryTaskTile(task: JSONObject, animate: Boolean) {
    val progress = rememberGenerationProgress(task)
    // Used when progress or its title is null; any state other than the three listed, including a
    // missing key (optString returns an empty string), falls to the mode check, where a mode
    // ending in "VIDEO" picks the video label.
    val label =
        progress?.title
            ?: when (task.optString("state")) {
                "FAILED" -> "生成失败"
                "CANCELLED" -> "已取消"
                "QUEUED" -> "正在排队…"
                else -> if (task.optString("mode").endsWith("VIDEO")) "视频生成中…" else "图片生成中…"
            }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(InkSurface, RoundedCornerShape(6.dp))
            .border(0.5.dp, InkLine, RoundedCornerShape(6.dp))
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Manual review wins over animate, so such a task never shows the loading indicator; with
        // neither condition true, only the text is drawn.
        if (progress?.status == GenerationStatus.MANUAL_REVIEW) {
            Icon(Icons.Outlined.Schedule, contentDescription = null, modifier = Modifier.size(27.dp), tint = MutedWhite)
        } else if (animate) {
            CreationLoadingIndicator(modifier = Modifier.size(30.dp))
        }
        Text(text = label, color = PaperWhite, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 15.sp)
        if (progress?.status == GenerationStatus.MANUAL_REVIEW) {
            Text(text = "查看详情", color = Cyan, fontSize = 10.sp, lineHeight = 14.sp)
        }
    }
}

@Composable
internal fun LibraryVideoDuration(asset: LocalAsset, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on the uri so a different asset starts again from null and never shows the previous
    // asset's duration.
    var durationMs by remember(asset.uri) { mutableStateOf<Long?>(null) }
    // Relaunches whenever the uri changes, cancelling the coroutine of the earlier effect.
    LaunchedEffect(asset.uri) {
        // Reads the video length in milliseconds off the main thread
        durationMs = withContext(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, Uri.parse(asset.uri))
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            } catch (e: Exception) {
                // Any failure to open or read the source yields null, which leaves the badge
                // hidden.
                null
            } finally {
                // Runs on success and failure alike, so the retriever is always released.
                retriever.release()
            }
        }
    }
    // Null, zero or negative durations return early, so nothing is emitted.
    val duration = durationMs?.takeIf { it > 0L } ?: return
    // Integer division truncates to whole seconds: 61999 ms becomes 61.
    LibraryVideoDurationLabel(duration / 1000, modifier)
}
