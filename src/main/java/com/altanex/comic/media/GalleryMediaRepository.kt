/*
 * Reads the device's shared images and videos through MediaStore, checks picked media, makes
 * thumbnails, and copies a selection into app-private storage. The grant checks in permissions,
 * access and canRead decide which media kinds load queries, and load merges both kinds into one
 * newest-first page. describe, thumbnail and importMediaSelection pass every URI through
 * checkedUri first, so only content, app-owned file and own-package resource sources are read.
 * Camera files and import staging are grouped per session id from newSessionId, and
 * cleanupTemporary removes both session folders. A session can be imported only once, because a
 * second import finds its published folder and fails.
 */
package com.altanex.comic.media

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Holds only the Context and its ContentResolver; all other state lives on disk under cacheDir or
 * filesDir, keyed by session id.
 */
internal class GalleryMediaRepository(private val context: Context) {
    private val resolver = context.contentResolver

    /**
     * On API 33 and later the list follows the config: images only when the system-media view of
     * the config allows them, video only when videos are allowed, and on 34 and later the
     * user-selected visual permission is always added. Below 33 the single legacy storage
     * permission covers both kinds.
     */
    fun permissions(config: GalleryPickerConfig) = if (Build.VERSION.SDK_INT >= 33) buildList {
        if (config.forSystemMedia().allowImages) add(Manifest.permission.READ_MEDIA_IMAGES)
        if (config.allowVideos) add(Manifest.permission.READ_MEDIA_VIDEO)
        if (Build.VERSION.SDK_INT >= 34) add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
    }.toTypedArray() else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * Classifies the current grant as FULL, PARTIAL or DENIED for the media kinds the config asks
     * for; a kind the config excludes never counts as denied.
     */
    fun access(config: GalleryPickerConfig): GalleryAccess {
        if (Build.VERSION.SDK_INT < 33) {
            return if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                GalleryAccess.FULL
            } else {
                GalleryAccess.DENIED
            }
        }
        val imagesDenied =
            config.forSystemMedia().allowImages &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) !=
                PackageManager.PERMISSION_GRANTED
        val videoDenied =
            config.allowVideos &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) !=
                PackageManager.PERMISSION_GRANTED
        // Example: the config allows images only and READ_MEDIA_IMAGES is granted, so imagesDenied
        // is false, videoDenied is false because videos are excluded, and the result is FULL.
        if (!imagesDenied && !videoDenied) return GalleryAccess.FULL
        // Reached only when some requested kind is missing. Any granted requested kind, or the API
        // 34 user-selected grant, makes the result PARTIAL; for example, images granted and videos
        // denied gives PARTIAL.
        val partialImages =
            config.forSystemMedia().allowImages &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) ==
                PackageManager.PERMISSION_GRANTED
        val partialVideos =
            config.allowVideos &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) ==
                PackageManager.PERMISSION_GRANTED
        val visualSelected =
            Build.VERSION.SDK_INT >= 34 &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                ) == PackageManager.PERMISSION_GRANTED
        return if (partialImages || partialVideos || visualSelected) {
            GalleryAccess.PARTIAL
        } else {
            GalleryAccess.DENIED
        }
    }

    /**
     * Queries images, then videos, each newest first, and returns at most limit items plus a
     * truncated flag. It runs on the IO dispatcher and checks for cancellation on every row, so a
     * cancelled caller stops the cursor walk.
     */
    suspend fun load(
        config: GalleryPickerConfig,
        limit: Int = 240,
    ): GalleryMediaPage = withContext(Dispatchers.IO) {
        require(limit > 0)
        val page = ArrayList<GalleryMedia>()
        // Computed once and shared by both passes. With only this grant the pass still runs and
        // the query returns whatever MediaStore exposes to the app.
        val visualSelected =
            Build.VERSION.SDK_INT >= 34 &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) ==
                PackageManager.PERMISSION_GRANTED
        // false is the image pass and true the video pass. A pass is skipped when the config
        // excludes that kind or canRead finds no matching grant.
        listOf(false, true).forEach { video ->
            if ((video && !config.allowVideos) || (!video && !config.forSystemMedia().allowImages)) {
                return@forEach
            }
            if (!canRead(visualSelected, video)) return@forEach
            val uri = if (video) {
                if (Build.VERSION.SDK_INT >= 29) {
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                } else {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }
            } else if (Build.VERSION.SDK_INT >= 29) {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
            // The column order is fixed because rows are read by index below: 0 id, 1 name, 2
            // mime, 3 size, 4 modified, 5 bucket id, 6 bucket name and, for video only, 7
            // duration.
            val projection = buildList {
                add(if (video) MediaStore.Video.Media._ID else MediaStore.Images.Media._ID)
                add(if (video) MediaStore.Video.Media.DISPLAY_NAME else MediaStore.Images.Media.DISPLAY_NAME)
                add(if (video) MediaStore.Video.Media.MIME_TYPE else MediaStore.Images.Media.MIME_TYPE)
                add(if (video) MediaStore.Video.Media.SIZE else MediaStore.Images.Media.SIZE)
                add(if (video) MediaStore.Video.Media.DATE_MODIFIED else MediaStore.Images.Media.DATE_MODIFIED)
                add(MediaStore.MediaColumns.BUCKET_ID)
                add(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
                if (video) add(MediaStore.Video.Media.DURATION)
            }.toTypedArray()
            // The id breaks ties between items modified in the same second, so the order stays the
            // same between calls.
            val sort = "${MediaStore.MediaColumns.DATE_MODIFIED} DESC, ${MediaStore.MediaColumns._ID} DESC"
            resolver.query(uri, projection, null, null, sort)?.use {
                // One row beyond the limit is read so that truncation can be reported.
                var fetched = 0
                // fetched <= limit lets each pass add up to limit + 1 rows. With limit 240 and
                // both kinds present, up to 482 rows reach the merge below.
                while (it.moveToNext() && fetched <= limit) {
                    currentCoroutineContext().ensureActive()
                    fetched += 1
                    // Missing names and buckets become empty strings, and a missing mime type
                    // falls back to a generic type for the pass, so null columns never fail a row.
                    page.add(
                        GalleryMedia(
                            uri = ContentUris.withAppendedId(uri, it.getLong(0)),
                            name = it.getString(1).orEmpty(),
                            mimeType = it.getString(2) ?: if (video) "video/mp4" else "image/jpeg",
                            durationMs = if (video) it.getLong(7) else 0L,
                            bucketId = it.getString(5).orEmpty(),
                            bucketName = it.getString(6).orEmpty(),
                            sizeBytes = it.getLong(3),
                            modifiedSeconds = it.getLong(4),
                        ),
                    )
                }
            }
        }
        // Both passes are merged, duplicate URIs are dropped, and the list is re-sorted by
        // modification time so images and videos interleave. truncated is true when more than
        // limit distinct items were read; for example, 241 items give 240 shown and truncated
        // true.
        val unique = page.distinctBy(GalleryMedia::uri).sortedByDescending(GalleryMedia::modifiedSeconds)
        val visible = unique.take(limit)
        GalleryMediaPage(
            items = visible,
            hasMore = unique.size > limit,
        )
    }

    /**
     * On API 33 and later the user-selected grant alone allows either pass; otherwise the
     * permission for that kind is needed. Older versions check only the legacy storage permission.
     */
    private fun canRead(visualSelected: Boolean, video: Boolean) =
        if (Build.VERSION.SDK_INT >= 33) {
            visualSelected || ContextCompat.checkSelfPermission(
                context,
                if (video) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_MEDIA_IMAGES,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }

    /**
     * require throws IllegalArgumentException for any scheme other than content, file or
     * android.resource, so network and other sources are rejected before any stream is opened.
     */
    @Throws(IOException::class)
    private fun checkedUri(uri: Uri) {
        require(uri.scheme in setOf("content", "file", "android.resource")) { "不支持网络地址或此文件来源" }
        // The file path is canonicalised first, so .. segments or symlinks resolve to their real
        // target. That target must lie strictly inside filesDir or cacheDir; the appended
        // separator stops a sibling folder that only shares the prefix from matching.
        if (uri.scheme == "file") {
            val file = File(requireNotNull(uri.path)).canonicalFile
            val roots = listOf(context.filesDir, context.cacheDir)
            require(roots.any { file.path.startsWith(it.canonicalPath + File.separator) }) {
                "只能读取已授权的本机素材"
            }
        }
        // A resource URI must name this app's own package.
        if (uri.scheme == "android.resource") {
            require(uri.authority == context.packageName) { "不支持此资源来源" }
        }
    }

    /**
     * Builds a GalleryMedia for one URI by reading its name and size, then sniffing the content. A
     * bounds-only bitmap decode identifies images, and MediaMetadataRetriever is consulted only
     * when that decode fails and the type is blank or video. Throws when the data passes as
     * neither image nor video.
     */
    suspend fun describe(uri: Uri): GalleryMedia = withContext(Dispatchers.IO) {
        checkedUri(uri)
        // The last path segment is the fallback name for file and resource URIs, and for a content
        // provider that returns no row.
        var name = uri.lastPathSegment.orEmpty()
        var rawSize = 0L
        if (uri.scheme == "content") {
            resolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use {
                if (it.moveToFirst()) {
                    name = it.getString(0).orEmpty()
                    rawSize = it.getLong(1)
                }
            }
        } else if (uri.scheme == "file") {
            rawSize = File(requireNotNull(uri.path)).length()
        }
        // inJustDecodeBounds reads only the header, so no pixels are allocated; outMimeType and
        // outWidth are set only when the format is recognised.
        val raw = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
            inScaled = false
        }
        (resolver.openInputStream(uri) ?: error("无法读取素材，请重新授权或选择"))
            .use { BitmapFactory.decodeStream(it, null, raw) }
        // The decoder's type comes from the bytes and is preferred; the resolver's reported type
        // is used only when the decoder found none.
        var mime = raw.outMimeType ?: resolver.getType(uri).orEmpty()
        var duration = 0L
        // A non-blank, non-video type with zero decoded width skips the retriever and is judged
        // only by its type in the final check.
        if (raw.outWidth <= 0 && (mime.isBlank() || mime.startsWith("video/"))) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                // Audio-only files fail here because they report no video track.
                require(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes") {
                    "文件不是可用图片或视频"
                }
                mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                    ?: "video/mp4"
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
            } finally {
                // release sits in finally, so the retriever is freed even when require throws.
                retriever.release()
            }
        }
        require(mime.startsWith("image/") || mime.startsWith("video/")) { "文件不是可用图片或视频" }
        GalleryMedia(
            uri = uri,
            name = name,
            mimeType = mime,
            durationMs = duration,
            sizeBytes = rawSize,
        )
    }

    /**
     * Returns a bitmap whose longer side is close to maxSide, or null when no frame or image can
     * be read. Videos use the first sync frame; images are subsampled and then turned upright from
     * their EXIF orientation.
     */
    suspend fun thumbnail(media: GalleryMedia, maxSide: Int = 384): Bitmap? =
        withContext(Dispatchers.IO) {
            checkedUri(media.uri)
            if (media.video) {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(context, media.uri)
                    // API 27 and later can scale inside the retriever; older versions take a
                    // full-size frame and scale it here.
                    if (Build.VERSION.SDK_INT >= 27) {
                        retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, maxSide, maxSide)
                    } else {
                        val source = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        if (source == null) {
                            null
                        } else {
                            // ratio is capped at 1, so small frames are never enlarged. A
                            // 1920x1080 frame with maxSide 384 gets ratio 0.2 and becomes 384x216,
                            // and the full frame is recycled once the copy exists.
                            val ratio = minOf(1f, maxSide.toFloat() / max(source.width, source.height))
                            if (ratio == 1f) {
                                source
                            } else {
                                Bitmap.createScaledBitmap(
                                    source,
                                    (source.width * ratio).toInt().coerceAtLeast(1),
                                    (source.height * ratio).toInt().coerceAtLeast(1),
                                    true,
                                ).also { source.recycle() }
                            }
                        }
                    }
                } finally {
                    retriever.release()
                }
            } else {
                val bounds = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                    inScaled = false
                }
                // If the stream cannot be opened, bounds keep width and height 0, the loop below
                // never runs, and the later decode yields null as well.
                resolver.openInputStream(media.uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                val decode = BitmapFactory.Options().apply {
                    inScaled = false
                    inSampleSize = 1
                    // Doubles the sample size while the sampled longer side stays above twice
                    // maxSide. For a 4000px side and maxSide 384, the sides 4000, 2000 and 1000
                    // are all over 768 and 500 is not, so inSampleSize ends at 8 and the decode is
                    // about 500px.
                    while (max(bounds.outWidth, bounds.outHeight) / inSampleSize > maxSide * 2) {
                        inSampleSize *= 2
                    }
                }
                var source = resolver.openInputStream(media.uri)?.use {
                    BitmapFactory.decodeStream(it, null, decode)
                }
                // EXIF is read from a third stream. A failed open or parse counts as normal
                // orientation, so the thumbnail does not fail.
                val orientation = runCatching {
                    resolver.openInputStream(media.uri)?.use {
                        ExifInterface(it).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL,
                        )
                    }
                }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
                if (source != null && orientation != ExifInterface.ORIENTATION_NORMAL) {
                    val m = Matrix()
                    // Each EXIF orientation maps to the matrix that undoes it. Transpose and
                    // transverse are a quarter turn combined with a mirror, and postScale applies
                    // the mirror after the rotation.
                    when (orientation) {
                        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
                        ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
                        ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.setScale(1f, -1f)
                        ExifInterface.ORIENTATION_TRANSPOSE -> {
                            m.setRotate(90f)
                            m.postScale(-1f, 1f)
                        }
                        ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
                        ExifInterface.ORIENTATION_TRANSVERSE -> {
                            m.setRotate(-90f)
                            m.postScale(-1f, 1f)
                        }
                        ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90f)
                    }
                    // createBitmap can return the same object when the matrix changes nothing, so
                    // the original is recycled only when a new bitmap was made.
                    source = Bitmap.createBitmap(
                        source,
                        0,
                        0,
                        source.width,
                        source.height,
                        m,
                        true,
                    ).also { rotated -> if (rotated != source) source.recycle() }
                }
                source
            }
        }

    /**
     * A random UUID string is 36 characters of hex digits and dashes, which is exactly the form
     * sessionDir accepts.
     */
    fun newSessionId(): String = UUID.randomUUID().toString()

    private fun sessionDir(parent: File, sessionId: String): File {
        // Limiting the id to 36 hex digits and dashes keeps it one path segment, so it cannot
        // climb out of parent through separators or dots.
        require(sessionId.matches(Regex("[a-fA-F0-9-]{36}"))) { "无效的相册会话" }
        return File(parent, sessionId)
    }

    @Throws(IOException::class)
    fun createCameraUri(sessionId: String, video: Boolean = false): Uri {
        val root = sessionDir(File(context.cacheDir, "gallery-camera"), sessionId)
        // mkdirs returns false when the folder already exists, so isDirectory covers repeat
        // captures in the same session.
        check(root.mkdirs() || root.isDirectory)
        val file = File.createTempFile("capture-", if (video) ".mp4" else ".jpg", root)
        return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    }

    /**
     * Finds the session file whose FileProvider URI equals the given one and deletes it. An
     * unknown URI or a missing folder leaves everything unchanged.
     */
    fun discardCameraUri(sessionId: String, uri: Uri) {
        sessionDir(File(context.cacheDir, "gallery-camera"), sessionId)
            .listFiles()
            ?.firstOrNull {
                FileProvider.getUriForFile(context, "${context.packageName}.files", it) == uri
            }
            ?.delete()
    }

    /**
     * Removes the camera and staging folders for one session; imported files under filesDir are
     * kept.
     */
    fun cleanupTemporary(sessionId: String) {
        sessionDir(File(context.cacheDir, "gallery-camera"), sessionId).deleteRecursively()
        sessionDir(File(context.cacheDir, "gallery-import-staging"), sessionId).deleteRecursively()
    }

    /**
     * Wraps plain URIs in placeholder GalleryMedia with an empty mime type; the real type is
     * worked out from the copied bytes during import.
     */
    suspend fun importSelection(
        selected: List<Uri>,
        config: GalleryPickerConfig,
        sessionId: String,
    ): List<Uri> {
        val selections = selected.map { GalleryMedia(uri = it, name = "素材", mimeType = "") }
        return importMediaSelection(selections, config, sessionId).map { it.uri }
    }

    /**
     * Deletes the files from a just-finished import, one file and its session folder per
     * selection. Only a file URI that qualifies is touched: its path, once canonicalised, sits
     * directly in a session folder under filesDir/gallery-imports, and it carries an import asset
     * name. Any other URI is ignored.
     */
    internal fun discardFreshImport(copies: List<GallerySelection>) {
        val imports = File(context.filesDir, "gallery-imports").canonicalFile
        copies.forEach { selection ->
            val file = selection.uri.path?.let(::File)?.canonicalFile ?: return@forEach
            val parent = file.parentFile ?: return@forEach
            if (selection.uri.scheme == "file" &&
                parent.parentFile == imports &&
                parent.name.matches(Regex("[a-fA-F0-9-]{36}")) &&
                file.name.matches(Regex("asset-[0-9]+\\.(jpg|png|webp|mp4|webm)"))
            ) {
                file.delete()
                // parent.delete succeeds only on an empty folder, so the session folder goes once
                // its last asset is gone.
                parent.delete()
            }
        }
    }

    /**
     * Copies each selected item into a per-session staging folder under cacheDir and enforces size
     * limits while copying. It then checks the bytes as image or video and renames the whole
     * folder into filesDir/gallery-imports in one step. Returns one GallerySelection per input, in
     * input order, pointing at the published file.
     */
    suspend fun importMediaSelection(
        selected: List<GalleryMedia>,
        config: GalleryPickerConfig,
        sessionId: String,
        history: List<GalleryMedia> = emptyList(),
    ): List<GallerySelection> {
        // Rejects an empty selection, more than maxTotal items, and repeated URIs or selection
        // keys before any I/O starts.
        require(
            selected.isNotEmpty() &&
                selected.size <= config.maxTotal &&
                selected.map { it.uri }.distinct().size == selected.size &&
                selected.map { it.selectionKey }.distinct().size == selected.size,
        ) { "请选择允许数量的素材" }
        // An item taken from history must still match the given history list.
        require(
            selected.all { it.sourceId == null || it.isCurrentGalleryHistory(history) },
        ) { "历史创作已变更，请重新选择" }
        val staging = sessionDir(File(context.cacheDir, "gallery-import-staging"), sessionId)
        val root = sessionDir(File(context.filesDir, "gallery-imports"), sessionId)
        // published becomes true only after staging has been renamed to root, so the catch block
        // deletes root only when this call created it.
        var published = false
        return try {
            withContext(Dispatchers.IO) {
                // An existing root means this session was already imported, so a repeat submit
                // fails instead of overwriting it.
                check(!root.exists()) { "本次素材已保存，请勿重复提交" }
                check(staging.mkdirs() || staging.isDirectory)
                val result = mutableListOf<GalleryMedia>()
                var total = 0L
                selected.forEachIndexed { index, media ->
                    currentCoroutineContext().ensureActive()
                    val source = media.uri
                    checkedUri(source)
                    val mime = resolver.getType(source).orEmpty()
                    // Images, and any item when videos are not allowed, get the image byte limit.
                    // Other types get the larger of the two limits, because their kind is known
                    // only after copying.
                    val limit = if (mime.startsWith("image/") || !config.allowVideos) {
                        config.maxImageBytes
                    } else {
                        maxOf(config.maxImageBytes, config.maxVideoBytes)
                    }
                    // The copy is written as .part and renamed once its kind is known, so the
                    // final extension comes from the content rather than the source name.
                    val partial = File(staging, "asset-$index.part")
                    var copied = 0L
                    (resolver.openInputStream(source) ?: error("素材读取失败，请重新授权或选择"))
                        .use { input ->
                            partial.outputStream().use { output ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    currentCoroutineContext().ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    copied += read
                                    total += read
                                    // Both limits are checked after each read and before the
                                    // write, so an oversized source stops at the first chunk that
                                    // crosses a limit and that chunk is never written. total
                                    // accumulates across all items.
                                    require(copied <= limit) { "素材大小超过限制" }
                                    require(total <= config.maxTotalBytes) { "所选素材总大小超过限制" }
                                    output.write(buffer, 0, read)
                                }
                            }
                        }
                    require(copied > 0) { "无法使用空文件" }
                    val bounds = BitmapFactory.Options().apply {
                        inJustDecodeBounds = true
                        inScaled = false
                    }
                    BitmapFactory.decodeFile(partial.path, bounds)
                    lateinit var target: GalleryMedia
                    lateinit var extension: String
                    // A recognised image header takes the image branch; anything else is treated
                    // as a possible video.
                    if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                        require(bounds.outMimeType in config.imageMimeTypes) {
                            "仅支持 ${config.imageMimeTypes.joinToString("、") { it.substringAfter('/').uppercase() }} 格式的图片"
                        }
                        require(min(bounds.outWidth, bounds.outHeight) >= config.minImageDimension) {
                            "图片宽高需至少 ${config.minImageDimension}px"
                        }
                        // The product is computed in Long so large dimensions cannot overflow Int
                        // before the comparison with 100 million pixels.
                        require(bounds.outWidth.toLong() * bounds.outHeight <= 100_000_000L) {
                            "图片分辨率过大"
                        }
                        // A full decode at reduced size proves the pixel data is readable, not
                        // just the header. sample doubles until the longer side is 1024 or less; a
                        // 5000px side gives 8, about 625px, and the bitmap is recycled right away.
                        var sample = 1
                        val decode = BitmapFactory.Options().apply {
                            inScaled = false
                            while (
                                max(bounds.outWidth, bounds.outHeight) / sample > 1024
                            ) {
                                sample *= 2
                            }
                            inSampleSize = sample
                        }
                        val bitmap = BitmapFactory.decodeFile(partial.path, decode)
                            ?: error("图片损坏，无法读取")
                        bitmap.recycle()
                        // Any accepted type other than PNG or WebP is stored with a jpg extension.
                        extension = when (bounds.outMimeType) {
                            "image/png" -> "png"
                            "image/webp" -> "webp"
                            else -> "jpg"
                        }
                        target = media.copy(
                            mimeType = bounds.outMimeType,
                            durationMs = 0L,
                            sizeBytes = copied,
                        )
                    } else {
                        // The retriever reads the staged copy by path, not the source URI, so its
                        // checks describe the bytes that will be published.
                        MediaMetadataRetriever().apply {
                            try {
                                setDataSource(partial.path)
                                require(
                                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) ==
                                        "yes",
                                ) { "文件不是可用图片或视频" }
                                val duration =
                                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                        ?.toLongOrNull() ?: 0L
                                val actualMime =
                                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                                        ?: "video/mp4"
                                require(actualMime.startsWith("video/")) { "文件不是可用视频" }
                                target = media.copy(
                                    mimeType = actualMime,
                                    durationMs = duration,
                                    sizeBytes = copied,
                                )
                                extension = if (actualMime.contains("webm")) "webm" else "mp4"
                            } finally {
                                release()
                            }
                        }
                    }
                    // gallerySelectionError sees the items accepted so far, so rules that span the
                    // selection apply in order. Any message aborts the whole import.
                    gallerySelectionError(config, result, target, history)
                        ?.let { message -> error(message) }
                    result += target
                    // The rename produces asset-index.extension, the name that discardFreshImport
                    // and the lookup below match.
                    check(partial.renameTo(File(staging, "asset-$index.$extension"))) {
                        "保存素材失败"
                    }
                }
                currentCoroutineContext().ensureActive()
                // Creates filesDir/gallery-imports if needed; mkdirs returns false when it already
                // exists.
                check((root.parentFile?.mkdirs() == true || root.parentFile?.isDirectory == true))
                // A single directory rename publishes every asset at once, so root either holds
                // the whole selection or does not exist.
                if (!staging.renameTo(root)) error("保存素材失败，请检查存储空间")
                published = true
                // Each result is paired with its file by index prefix; single throws unless the
                // folder holds exactly one file for that index.
                result.indices.map { index ->
                    val media = result[index]
                    val file = root.listFiles()!!.single { it.name.startsWith("asset-$index.") }
                    GallerySelection(media, Uri.fromFile(file))
                }
            }
        } catch (error: Throwable) {
            // Any failure after publishing, cancellation included, deletes the published folder so
            // a retry can pass the root check.
            if (published) root.deleteRecursively()
            throw error
        } finally {
            // Staging is always removed; after a successful rename it no longer exists, and
            // deleteRecursively does nothing.
            staging.deleteRecursively()
        }
    }

}
