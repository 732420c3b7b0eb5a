/*
 * Writes one local asset into the device gallery through MediaStore and the content resolver.
 * Pictures that need a watermark (the membership rule, or a custom mark) are decoded, marked with
 * PlatformBrandExporter and written as JPEG; other files are copied byte for byte. The new entry
 * stays pending until its bytes are written and is removed again when writing fails.
 */
package com.altanex.comic.ui.components

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.altanex.comic.media.PlatformBrandExporter
import com.altanex.comic.model.LocalAsset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher and returns the gallery Uri of the new entry. It picks the MIME type,
 * name and folder, inserts a pending entry, fills it through an output stream, then publishes it.
 * onProgress gets 0.5 after watermarking, copy fractions when the file length is known, and 1 at
 * the end.
 */
internal suspend fun saveAssetToGallery(
    context: Context,
    asset: LocalAsset,
    applyMembershipWatermark: Boolean,
    customWatermark: Bitmap?,
    reviewUpload: Boolean,
    publishedSource: Pair<String?, String?>,
    onProgress: (Float) -> Unit,
): Uri = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val source = Uri.parse(asset.uri)
    // Videos are never marked, so the watermark flags only affect pictures.
    val marked = !asset.video && (applyMembershipWatermark || customWatermark != null)
    val mime = when {
        marked -> "image/jpeg"
        asset.video -> resolver.getType(source) ?: "video/mp4"
        else -> resolver.getType(source) ?: "image/png"
    }
    // Turns the MIME type into the file suffix: "image/jpeg" gives "jpg", and "video/mp4;
    // codecs=x" gives "mp4".
    val extension = mime.substringAfter('/').substringBefore(';').replace("jpeg", "jpg")
    val values = ContentValues().apply {
        // The millisecond timestamp plus the asset id keeps repeated saves of one asset from
        // sharing a name.
        put(MediaStore.MediaColumns.DISPLAY_NAME, "AltaNex_${System.currentTimeMillis()}_${asset.id}.$extension")
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(
            MediaStore.MediaColumns.RELATIVE_PATH,
            (if (asset.video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/AltaNex",
        )
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val collection = if (asset.video) {
        MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    } else {
        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    }
    // This failure comes before the try, so no entry exists yet and nothing needs deleting.
    val target = resolver.insert(collection, values) ?: error("无法写入相册，请检查存储权限")
    try {
        val output = resolver.openOutputStream(target) ?: error("无法写入相册，请检查存储权限")
        output.use { stream ->
            if (marked) {
                // A stream that cannot be opened or decoded gives null, which ends here with an
                // error.
                val decoded = resolver.openInputStream(source)?.use(BitmapFactory::decodeStream)
                    ?: error("无法读取图片")
                // BitmapFactory returns an immutable bitmap, and drawing the brand needs a mutable
                // ARGB_8888 copy.
                val picture = decoded.copy(Bitmap.Config.ARGB_8888, true)
                decoded.recycle()
                PlatformBrandExporter.drawBrand(context, picture, customWatermark)
                onProgress(0.5f)
                check(picture.compress(Bitmap.CompressFormat.JPEG, 95, stream)) { "保存失败，请重试" }
                picture.recycle()
            } else {
                val input = resolver.openInputStream(source) ?: error("无法读取文件")
                input.use {
                    // The length comes from the asset descriptor; a failure, null or zero leaves
                    // total null, so only the final 1 is reported.
                    val total = runCatching { resolver.openAssetFileDescriptor(source, "r")?.use { d -> d.length } }
                        .getOrNull()?.takeIf { length -> length > 0 }
                    val buffer = ByteArray(64 * 1024)
                    var copied = 0L
                    while (true) {
                        val read = it.read(buffer)
                        if (read < 0) break
                        stream.write(buffer, 0, read)
                        copied += read
                        // For a 1 MiB file, the first 64 KiB read reports 0.0625.
                        if (total != null) onProgress((copied.toFloat() / total).coerceIn(0f, 1f))
                    }
                }
            }
        }
        // Runs after use has closed the output stream, so the entry is published only with all its
        // bytes.
        resolver.update(target, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        onProgress(1f)
        target
    } catch (failure: Exception) {
        // Any Exception, cancellation included, removes the half-written entry before it is
        // rethrown.
        resolver.delete(target, null, null)
        throw failure
    }
}
