/*
 * Provides full-screen dialog screens for browsing assets, loading reference images from URIs and
 * confirming a delete. rememberFullscreenSafePadding makes the hosting dialog window draw edge to
 * edge. It then tracks how far the system bars, display cutout and gesture area overlap the
 * dialog's view. CreationFullscreenViewer and CreationDeleteConfirmation call it inside their
 * Dialog content and pad their layout by the result. CreationReferenceViewer reads each URI into a
 * LocalAsset off the main thread, then shows an error dialog, a loading spinner or
 * CreationFullscreenViewer with labelled thumbnails.
 */
package com.altanex.comic.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.graphics.Insets
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.LanhuBackdrop
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.MutedText
import com.altanex.comic.ui.theme.PaperWhite
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.sequences.filterIsInstance
import kotlin.sequences.firstOrNull
import kotlin.sequences.generateSequence

/**
 * Shows the assets in a full-screen dialog. A horizontal pager holds one page per asset, with a
 * strip of tappable thumbnails below it. The settled page is reported through onSelected. Tapping
 * a page or the close button calls onDismiss.
 */
@Composable
internal fun CreationFullscreenViewer(
    assets: List<LocalAsset>,
    initialIndex: Int = 0,
    showReferenceLabels: Boolean = false,
    isGeneratedImageResult: Boolean = false,
    onSelected: (Int) -> Unit = {},
    onDismiss: () -> Unit,
) {
    // With no assets, nothing is shown and onSelected is never called.
    if (assets.isEmpty()) return
    // Clamps into range, so 5 with three assets opens page 2, and -1 opens page 0.
    val safeInitialIndex = initialIndex.coerceIn(assets.indices)
    // The page count is read from assets on each query, so a longer or shorter list changes the
    // pager's size.
    val pagerState = rememberPagerState(initialPage = safeInitialIndex) { assets.size }
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets a new onSelected lambda take effect without restarting the effect
    // below.
    val currentOnSelected by rememberUpdatedState(onSelected)
    // Runs once for the initial page and again each time a swipe or thumbnail scroll settles, not
    // for pages passed mid-animation.
    LaunchedEffect(pagerState.settledPage) {
        currentOnSelected(pagerState.settledPage)
    }
    val configuration = LocalConfiguration.current
    // Recreate the dialog whenever the screen geometry changes.
    key(configuration.orientation, configuration.screenWidthDp, configuration.screenHeightDp) {
        androidx.compose.ui.window.Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            // Called inside the dialog content so LocalView belongs to the dialog's window.
            val safePadding = rememberFullscreenSafePadding()
            Box(modifier = Modifier.fillMaxSize().testTag("creation-fullscreen-window")) {
                LanhuBackdrop()
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(safePadding),
                ) {
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("creation-fullscreen-pager")
                            .semantics {
                                // The spoken state describes either an ongoing swipe or the
                                // settled page, counted from 1.
                                stateDescription = if (pagerState.isScrollInProgress) {
                                    "正在切换结果"
                                } else {
                                    "已停留在第${pagerState.settledPage + 1}个结果"
                                }
                            },
                        key = { assets[it].id },
                    ) { index ->
                        AssetPreview(
                            asset = assets[index],
                            modifier = Modifier.fillMaxSize(),
                            debugHeroTag = if (isGeneratedImageResult && index == 0) "creation-fullscreen-captured-image" else null,
                            showDismissHint = index == pagerState.settledPage,
                            onTap = onDismiss,
                        )
                    }
                    // The thumbnail strip is left out only when the single asset is a video.
                    if (assets.size > 1 || !assets.first().video) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0xFF0D0D15))
                                .testTag("creation-fullscreen-thumbnails"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Row(
                                modifier = Modifier
                                    .horizontalScroll(rememberScrollState())
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(13.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Thumbnails highlight currentPage, which changes mid-swipe, while
                                // the pager's description uses settledPage. Tapping a thumbnail
                                // animates the pager to it.
                                assets.forEachIndexed { index, asset ->
                                    Box(
                                        modifier = Modifier
                                            .size(60.dp)
                                            .clip(RoundedCornerShape(7.dp))
                                            .border(
                                                width = if (pagerState.currentPage == index) 2.dp else 0.dp,
                                                color = if (pagerState.currentPage == index) Cyan else Color.Transparent,
                                                shape = RoundedCornerShape(7.dp),
                                            )
                                            .clickable { scope.launch { pagerState.animateScrollToPage(index) } }
                                            .semantics {
                                                contentDescription = "查看第${index + 1}个结果"
                                                stateDescription = if (pagerState.currentPage == index) {
                                                    "已选择"
                                                } else {
                                                    "未选择"
                                                }
                                            },
                                    ) {
                                        AssetPreview(asset, modifier = Modifier.fillMaxSize())
                                        // Labels are numbered from 1, in list order.
                                        if (showReferenceLabels) {
                                            Text(
                                                text = "图片${index + 1}",
                                                color = PaperWhite,
                                                fontSize = 11.sp,
                                                modifier = Modifier
                                                    .align(Alignment.BottomCenter)
                                                    .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(4.dp))
                                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Declared after the Column in the Box, so it draws on top of the pager. It is
                // offset by the safe padding so it clears the status bar and cutout.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.padding(safePadding).padding(start = 2.dp, top = 4.dp).size(48.dp),
                ) {
                    Text("×", color = PaperWhite, fontSize = 30.sp)
                }
            }
        }
    }
}

/**
 * Loads each URI into a LocalAsset and then shows the list in CreationFullscreenViewer with
 * numbered thumbnail labels. A spinner dialog shows while loading, and a message dialog shows if
 * loading fails.
 */
@Composable
internal fun CreationReferenceViewer(
    uris: List<String>,
    initialIndex: Int,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Both states are reset when the URI list changes, and a new load starts through the keyed
    // effect.
    var assets by remember(uris) { mutableStateOf<List<LocalAsset>?>(null) }
    var error by remember(uris) { mutableStateOf("") }
    // All URIs are read on the IO dispatcher. A failure on any one of them replaces the whole
    // result with an error, so a partial list is never shown.
    LaunchedEffect(uris) {
        try {
            assets = withContext(Dispatchers.IO) {
                uris.mapIndexed { index, raw ->
                    val uri = raw.toUri()
                    // A type the resolver does not know becomes an empty string.
                    val mimeType = context.contentResolver.getType(uri).orEmpty()
                    // A null stream fails requireNotNull with IllegalArgumentException, which the
                    // generic catch below turns into the error message.
                    val bytes = context.contentResolver.openInputStream(uri).use { stream ->
                        requireNotNull(stream).readBytes()
                    }
                    require(bytes.isNotEmpty()) { "参考图无法读取" }
                    // Decoding with inJustDecodeBounds only reads the dimensions. If the bytes
                    // cannot be decoded, outWidth and outHeight are left at -1.
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                    // The id comes from stableKey over the place, the raw URI and the MIME type,
                    // and a video type marks the asset as a video.
                    LocalAsset(
                        id = stableKey(index, raw, mimeType),
                        uri = raw,
                        title = "参考图 ${index + 1}",
                        video = mimeType.startsWith("video/"),
                    )
                }
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so a load abandoned when the URIs change or the screen
            // leaves is not shown as an error.
            throw exception
        } catch (exception: Exception) {
            // Exceptions without a message fall back to the generic unreadable-image text.
            error = exception.message ?: "参考图无法读取"
        }
    }
    when {
        // The error is checked first, so an error message wins over any earlier loaded list.
        error.isNotBlank() -> CreationInfoDialog(
            message = error,
            onDismiss = onDismiss,
        )
        // onSelected is not passed, so page changes are not reported to the caller here.
        assets != null -> CreationFullscreenViewer(
            assets = assets!!,
            initialIndex = initialIndex,
            showReferenceLabels = true,
            onDismiss = onDismiss,
        )
        else -> androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss) {
            // Shown while assets is still null and there is no error.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.62f)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = PaperWhite)
            }
        }
    }
}

/**
 * Full-screen confirmation for deleting an image or a video. Tapping outside the card or choosing
 * cancel calls onDismiss, and the delete button calls onConfirm. The dialog does not close itself;
 * it stays until the caller stops composing it.
 */
@Composable
internal fun CreationDeleteConfirmation(
    video: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    androidx.compose.ui.window.Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val safePadding = rememberFullscreenSafePadding()
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(safePadding)
                .pointerInput(onDismiss) {
                    // Any tap on the padded area outside the card dismisses the dialog.
                    detectTapGestures { onDismiss() }
                },
        ) {
            // Below 520dp, the card sits at the bottom with tighter margins and smaller text;
            // otherwise it is centred.
            val compact = maxWidth < 520.dp
            Column(
                modifier = Modifier
                    .align(if (compact) Alignment.BottomCenter else Alignment.Center)
                    .padding(horizontal = if (compact) 12.dp else 24.dp, vertical = if (compact) 16.dp else 24.dp)
                    .fillMaxWidth(if (compact) 0.94f else 0.88f)
                    .widthIn(max = if (compact) 460.dp else 520.dp)
                    .clip(RoundedCornerShape(if (compact) 12.dp else 8.dp))
                    .background(Color(0xFF242831))
                    .pointerInput(Unit) {
                        // This empty tap detector consumes taps on the card, so they never reach
                        // the outer detector that dismisses the dialog.
                        detectTapGestures { }
                    }
                    .padding(horizontal = 28.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "删除后无法恢复",
                    color = PaperWhite,
                    fontWeight = FontWeight.Bold,
                    fontSize = if (compact) 17.sp else 20.sp,
                )
                Spacer(Modifier.height(12.dp))
                // The video flag only selects which of the two body texts is shown.
                Text(
                    text = if (video) "这个视频会从项目中移除，确定要删除吗？" else "这张图片会从项目中移除，确定要删除吗？",
                    color = MutedText,
                    fontSize = if (compact) 13.sp else 15.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = if (compact) 20.sp else 22.sp,
                )
                Spacer(Modifier.height(22.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f).heightIn(min = 44.dp),
                    ) {
                        Text("取消", color = PaperWhite)
                    }
                    // Confirming only calls onConfirm.
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f).heightIn(min = 44.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF23262D)),
                    ) {
                        Text("删除", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * A page key that stays the same for the same place, reference URI and MIME type, so the same URI
 * listed twice still gets two keys.
 */
private fun stableKey(index: Int, raw: String, mimeType: String): Int = "$index|$raw|$mimeType".hashCode()
