/*
 * Shows a sharing sheet for one asset as a bottom panel over a blurred, darkened copy of the
 * asset. It reads the shared `preparing` and `exporting` holders, and hands those same holders,
 * plus `deleting` and `pendingReview`, to the two action-row builders. Because the holders are
 * shared, changes made elsewhere recompose this sheet. In preview mode it also sizes a media
 * preview from the asset's stored ratio or the video's native ratio, and shows the prompt under
 * it.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.rememberNativeVideoAspectRatio
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The receiver scope supplies `maxWidth` and `maxHeight`, which this function uses to size the
 * sheet and the preview.
 */
@Composable
internal fun BoxWithConstraintsScope.ShareScreenContent(
    asset: LocalAsset?,
    onBack: () -> Unit,
    preview: Boolean,
    preparing: MutableState<Boolean>,
    exporting: MutableState<Boolean>,
    onPublish: (Int) -> Unit,
    onToast: (String) -> Unit,
    scope: CoroutineScope,
    context: Context,
    server: ServerSession,
    pendingReview: MutableState<AssetShareRequest?>,
    deleting: MutableState<Boolean>,
) {
    // The backdrop is drawn only when an asset exists. With a null asset, only the dark scrim sits
    // behind the sheet.
    if (asset != null) AssetPreview(asset, Modifier.fillMaxSize().blur(18.dp))
    // Tapping the scrim dismisses the sheet. This is disabled while `preparing` is true, so a
    // share in progress cannot be abandoned this way.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).clickable(enabled = !preparing.value, onClick = onBack))
    // This reserves about 370dp for the header and action rows, then clamps the result. At
    // maxHeight 800dp, 744 − 370 = 374, which clamps to 340dp. At 500dp, 465 − 370 = 95, which
    // rises to 100dp.
    val maxPreviewHeight = (maxHeight * 0.93f - 370.dp).coerceIn(100.dp, 340.dp)
    // The sheet is hidden while an export is running.
    if (!exporting.value) {
        // The sheet only takes 93% of the height in preview mode; otherwise it wraps its content.
        // Vertical scrolling keeps the action rows reachable when the content is taller than the
        // space.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .then(if (preview) Modifier.fillMaxHeight(0.93f) else Modifier)
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(socialSheetColor)
                .border(0.5.dp, inkLine, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .verticalScroll(rememberScrollState())
                .padding(bottom = 16.dp)
                .testTag("share-sheet"),
        ) {
            Box(Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                Text("分享", color = paperWhite, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp)
                // The close button is blocked by the same `preparing` rule as the scrim.
                Box(Modifier.align(Alignment.CenterEnd).size(36.dp).clickable(enabled = !preparing.value, onClick = onBack), contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.Close, "关闭分享", Modifier.size(22.dp), tint = mutedWhite)
                }
            }
            // With a null asset, neither the preview nor the action rows are built.
            if (asset == null) {
                Text("作品不存在或已删除", Modifier.padding(16.dp), color = mutedWhite)
            } else {
                if (preview) {
                    // Invalid JSON or a missing key both end up as an empty string. Splitting an
                    // empty string gives one part, so it falls through to the default ratio.
                    val ratioText = runCatching { JSONObject(asset.parameters).optString("ratio") }.getOrDefault("")
                    val ratioParts = ratioText.split(":")
                    // For "16:9" this gives 1.78. A non-numeric width becomes 1, so "x:9" gives
                    // 0.11. A zero or non-numeric height becomes 1, so "4:0" gives 4.
                    val knownRatio = when {
                        ratioParts.size != 2 -> null
                        else -> {
                            val width = ratioParts[0].toFloatOrNull() ?: 1f
                            val height = ratioParts[1].toFloatOrNull()?.takeIf { it > 0f } ?: 1f
                            width / height
                        }
                    }
                    // Without a stored ratio, videos default to portrait 9:16 and images to
                    // square.
                    var previewRatio = knownRatio ?: if (asset.video) 9f / 16f else 1f
                    // For a video, a native aspect ratio, when available, takes priority over the
                    // stored parameter.
                    if (asset.video) rememberNativeVideoAspectRatio(asset)?.let { previewRatio = it }
                    // Clamping keeps the width and height math below finite and nonzero.
                    previewRatio = previewRatio.coerceIn(0.1f, 10f)
                    val previewWidth = this@ShareScreenContent.maxWidth - 36.dp
                    // Height is limited by both the width and the computed cap. For example, with
                    // maxWidth 400dp the width is 364dp; at ratio 0.5625, 364 / 0.5625 ≈ 647dp,
                    // which is capped at 340dp. The width then becomes 340 × 0.5625 ≈ 191dp.
                    val previewHeight = minOf(maxPreviewHeight, previewWidth / previewRatio)
                    Column(
                        Modifier.fillMaxWidth().background(Color.Black).padding(horizontal = 18.dp, vertical = 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        AssetPreview(
                            asset,
                            Modifier.width(previewHeight * previewRatio).height(previewHeight).clip(RoundedCornerShape(10.dp)).testTag("share-preview-media"),
                            contentScale = ContentScale.Fit,
                            background = Color.Black,
                        )
                        // If the prompt is blank, the description is shown instead.
                        Text("描述词：${asset.prompt.ifBlank { asset.description }}", Modifier.fillMaxWidth(), color = paperWhite, fontSize = 12.sp, lineHeight = 17.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    Text("分享至", Modifier.align(Alignment.CenterHorizontally).padding(vertical = 12.dp), color = paperWhite, fontSize = 14.sp, lineHeight = 21.sp)
                }
                // Both rows get the same state holders, so an action started in one row is
                // reflected here and in the other row.
                ShareActionRow(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
                    shareFirstRowActions(preview, onPublish, asset, onToast, scope, context, server, onBack, pendingReview, preparing, exporting, it)
                }
                ShareActionRow(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 14.dp)) {
                    shareSecondRowActions(preview, asset, onToast, scope, context, server, onBack, pendingReview, preparing, deleting, it)
                }
                // This status line appears below the rows for as long as `preparing` stays true.
                if (preparing.value) Text("正在准备分享…", Modifier.padding(horizontal = 16.dp), color = cyan)
            }
        }
    }
}
