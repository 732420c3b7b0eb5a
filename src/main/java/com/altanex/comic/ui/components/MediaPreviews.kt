/*
 * Shows local pictures: a local asset's image or first video frame, a crop of the bundled design
 * samples, a painted stand-in cover from an artwork's palette and a pinch-zoomable asset. Bitmaps
 * are decoded off the main thread with BitmapFactory (or MediaMetadataRetriever for a video
 * frame), and a failed decode leaves the plain background showing. Also builds the share intent
 * for a local asset.
 */
package com.altanex.comic.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.altanex.comic.model.DesignAssets
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.theme.InkElevated
import com.altanex.comic.ui.theme.InkSurface
import com.altanex.comic.ui.theme.MutedWhite
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Longest side, in pixels, that a preview is decoded at. */
private const val PREVIEW_MAX_SIDE = 1440

/**
 * Decodes an image at no more than maxSide pixels per side, halving the sample size until it
 * fits. Content, file and android.resource URIs all go through the content resolver.
 */
internal fun decodeImageUri(context: Context, uri: Uri, maxSide: Int = PREVIEW_MAX_SIDE): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
}

/** First frame of a local video, or null when it cannot be read. */
internal fun decodeVideoFrame(context: Context, uri: Uri): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    } finally {
        retriever.release()
    }
}

/** Decodes a local asset's picture on the IO dispatcher; any failure gives null. */
internal suspend fun loadLocalAssetPreview(context: Context, asset: LocalAsset): Bitmap? = withContext(Dispatchers.IO) {
    runCatching {
        val uri = Uri.parse(asset.uri)
        if (asset.video) decodeVideoFrame(context, uri) else decodeImageUri(context, uri)
    }.getOrNull()
}

/**
 * Shows a local asset's image, or a video's first frame, over a plain background. backgroundColor
 * is another name of background. debugHeroTag tags the picture for tests; onTap makes the whole
 * preview tappable, and showDismissHint then says so at the bottom.
 */
@Composable
fun AssetPreview(
    asset: LocalAsset,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    background: Color = InkSurface,
    alignment: Alignment = Alignment.Center,
    debugHeroTag: String? = null,
    showDismissHint: Boolean = false,
    onTap: (() -> Unit)? = null,
    backgroundColor: Color? = null,
) {
    val context = LocalContext.current
    val bitmap by produceState<Bitmap?>(null, asset.uri, asset.video) {
        value = loadLocalAssetPreview(context, asset)
    }
    Box(
        modifier
            .background(backgroundColor ?: background)
            .then(if (onTap != null) Modifier.clickable(onClick = onTap) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        bitmap?.let {
            Image(
                it.asImageBitmap(),
                asset.title,
                Modifier.fillMaxSize().then(if (debugHeroTag != null) Modifier.testTag(debugHeroTag) else Modifier),
                alignment = alignment,
                contentScale = contentScale,
            )
        }
        if (showDismissHint && onTap != null) {
            Text(
                "轻触关闭",
                Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp),
                color = MutedWhite,
                fontSize = 12.sp,
            )
        }
    }
}

/** A picked picture by its URI, as a square thumbnail of the given size with rounded corners. */
@Composable
fun ContentThumbnail(uri: String, contentDescription: String, size: Dp, corner: Dp) {
    AssetPreview(LocalAsset(id = -1, uri = uri, title = contentDescription), Modifier.size(size).clip(RoundedCornerShape(corner)))
}

/**
 * Shows one named crop of the bundled design samples (see DesignAssets), cropped to fill the
 * box. Until the crop is ready, or when it cannot be made, the box stays a plain dark surface.
 */
@Composable
fun DesignSample(key: String, modifier: Modifier = Modifier, alignment: Alignment = Alignment.Center) {
    val context = LocalContext.current
    val bitmap by produceState<Bitmap?>(null, key) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                val uri = DesignAssets.prepare(context)[key] ?: return@runCatching null
                BitmapFactory.decodeFile(Uri.parse(uri).path)
            }.getOrNull()
        }
    }
    Box(modifier.background(InkSurface)) {
        bitmap?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), alignment = alignment, contentScale = ContentScale.Crop) }
    }
}

/**
 * Paints a stand-in cover from an artwork's palette: a diagonal blend of its colors with two soft
 * spots placed by seed. With a bottom alignment the blend is drawn from its lower colors, matching
 * the bottom of the full cover.
 */
@Composable
fun ArtworkCanvas(palette: List<Color>, modifier: Modifier = Modifier, seed: Int = 0, alignment: Alignment = Alignment.Center) {
    val colors = if (palette.size >= 2) palette else listOf(palette.firstOrNull() ?: InkElevated, InkSurface)
    val shown = if (alignment == Alignment.BottomCenter) colors.takeLast(2) else colors
    Canvas(modifier) {
        drawRect(Brush.linearGradient(shown, start = Offset.Zero, end = Offset(size.width, size.height)))
        val spot = Math.floorMod(seed, 4)
        listOf(0.25f + spot * 0.15f to 0.3f, 0.8f - spot * 0.1f to 0.75f).forEachIndexed { index, (x, y) ->
            val center = Offset(size.width * x, size.height * y)
            val radius = size.minDimension * (0.35f - index * 0.1f)
            drawCircle(
                Brush.radialGradient(listOf(Color.White.copy(alpha = 0.18f), Color.Transparent), center, radius),
                radius,
                center,
            )
        }
    }
}

/**
 * A local asset shown whole that can be pinched to zoom (1x to 4x) and panned while zoomed.
 * Pinching back to 1x recentres it.
 */
@Composable
fun ZoomableArtwork(asset: LocalAsset, modifier: Modifier = Modifier) {
    val scale = remember(asset.uri) { mutableFloatStateOf(1f) }
    var offset by remember(asset.uri) { mutableStateOf(Offset.Zero) }
    val transform = rememberTransformableState { zoom, pan, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 4f)
        offset = if (scale.floatValue > 1f) offset + pan else Offset.Zero
    }
    Box(modifier.transformable(transform).testTag("zoomable-artwork")) {
        AssetPreview(
            asset,
            Modifier.fillMaxSize().graphicsLayer {
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offset.x
                translationY = offset.y
            },
            ContentScale.Fit,
            Color.Transparent,
        )
    }
}

/**
 * Builds a send intent for a local asset. A file in app storage is handed out through the app's
 * file provider; other URIs are shared as they are, with read permission granted.
 */
internal fun prepareAssetShare(context: Context, asset: LocalAsset): Intent {
    val source = Uri.parse(asset.uri)
    val uri = if (source.scheme == "file") {
        FileProvider.getUriForFile(context, "${context.packageName}.files", File(requireNotNull(source.path)))
    } else {
        source
    }
    return Intent(Intent.ACTION_SEND)
        .setType(if (asset.video) "video/*" else "image/*")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
