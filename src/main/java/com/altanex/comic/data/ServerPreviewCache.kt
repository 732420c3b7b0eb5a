/*
 * Keeps server media previews, no larger than 400 pixels per side, in an in-memory LRU and a PNG
 * disk directory, both keyed by the session's preview identity. load shares one lazy async flight
 * per key, and loadOnce runs the steps: check memory, then disk, then a video poster or a
 * download. Each cached hit is re-authorized with the server before it is returned. lock guards
 * memory and flights, and diskLock guards files. Owner checks after each suspension, and
 * commitPreview around writes, keep results from one session out of another.
 */
package com.altanex.comic.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import com.altanex.comic.media.GalleryMedia
import com.altanex.comic.media.GalleryMediaRepository
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object ServerPreviewCache {
    const val MAX_SIDE = 400
    private const val DISK_FILES = 128
    /**
     * The byte limit counts retained files in trim, newest first.
     */
    private const val DISK_BYTES = 32L * 1024 * 1024
    /**
     * Cost is measured in allocated bitmap bytes, not entries. A 400x400 bitmap at 4 bytes per
     * pixel takes 640,000 bytes, so about 39 of them fit.
     */
    private const val MEMORY_BYTES = 24 * 1024 * 1024

    internal data class Key(
        val owner: ServerPreviewIdentity,
        val mediaId: String,
        val video: Boolean,
        val privatePreview: Boolean,
    )

    private val memory = object : LruCache<Key, Bitmap>(MEMORY_BYTES) {
        override fun sizeOf(key: Key, value: Bitmap): Int = value.allocationByteCount
    }
    // One shared in-progress load per key.
    private val flights = mutableMapOf<Key, Deferred<Bitmap>>()
    private val lock = Any()
    private val diskLock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Files in this folder are named only by the digest from file.
     */
    private fun directory(context: Context): File = File(context.cacheDir, "authorized-previews-v1")

    /**
     * Gives 64 lowercase hex characters, two per byte of the SHA-256 result.
     */
    internal fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * The name hashes the owner's disk partition, the media id, the video flag, MAX_SIDE and the
     * private flag, so each variant gets its own file.
     */
    private fun file(context: Context, key: Key): File = File(
        directory(context),
        "${digest("${key.owner.diskPartition}|${key.mediaId}|${key.video}|$MAX_SIDE${if (key.privatePreview) "|private" else ""}")}.png",
    )

    private fun key(server: ServerSession, mediaId: String, video: Boolean, privatePreview: Boolean): Key {
        return Key(server.previewIdentity(), mediaId, video, privatePreview)
    }
    /**
     * Turns a failed identity lookup into null, so peek and invalidate quietly do nothing.
     */
    private fun keyOrNull(server: ServerSession, mediaId: String, video: Boolean, privatePreview: Boolean): Key? =
        try { key(server, mediaId, video, privatePreview) } catch (_: IllegalStateException) { null }

    /**
     * Fails with an error when the repository returns no thumbnail.
     */
    internal suspend fun decode(context: Context, uri: String, video: Boolean, maxSide: Int = MAX_SIDE): Bitmap {
            val thumb = GalleryMediaRepository(context)
                .thumbnail(GalleryMedia(Uri.parse(uri), "云端素材", if (video) "video/mp4" else "image/jpeg"), maxSide)
                ?: error("无法读取素材预览")
            return scalePreview(thumb, maxSide)
    }

    /**
     * Example: 1200x800 with maxSide 400 gives a ratio of about 0.3333, so the result is 400x266.
     * The original is recycled only when a new bitmap was created.
     */
    private fun scalePreview(raw: Bitmap, maxSide: Int): Bitmap {
        if (maxOf(raw.width, raw.height) <= maxSide) return raw
        val ratio = maxSide.toFloat() / maxOf(raw.width, raw.height)
        return Bitmap.createScaledBitmap(
            raw,
            (raw.width * ratio).toInt().coerceAtLeast(1),
            (raw.height * ratio).toInt().coerceAtLeast(1),
            true,
        ).also { if (it != raw) raw.recycle() }
    }

    /**
     * Fetches a preview with a 2048-pixel cap for one-off viewing. It never touches the memory or
     * disk cache.
     */
    suspend fun fullImage(
        context: Context,
        server: ServerSession,
        id: String,
        privatePreview: Boolean = false,
    ): Bitmap {
        // The identity is captured before the download, so a change of session during the download
        // makes the check fail.
        val owner = server.previewIdentity(); var temporary: String? = null
        try {
            temporary = server.downloadPreviewResult(context, id, false, owner, privatePreview)
            return decode(context, temporary, false, 2048).also {
                currentCoroutineContext().ensureActive()
                check(server.currentPreviewIdentity(owner)) { "连接或登录状态已改变" }
            }
        } finally { temporary?.takeIf { it.startsWith("file:") }?.let { File(Uri.parse(it).path ?: "").delete() } }
    }

    /**
     * Never suspends or fetches. It returns null when there is no identity, no entry, or the
     * cached bitmap has been recycled.
     */
    fun peek(
        server: ServerSession,
        id: String,
        video: Boolean,
        privatePreview: Boolean = false,
    ): Bitmap? {
        val key = keyOrNull(server, id, video, privatePreview) ?: return null
        return synchronized(lock) { memory[key]?.takeIf { !it.isRecycled } }
    }

    fun clearMemory() {
        synchronized(lock) { memory.evictAll() }
    }

    fun invalidate(
        context: Context,
        server: ServerSession,
        id: String,
        video: Boolean,
        privatePreview: Boolean = false,
    ) {
        // Without a usable key the exact entry cannot be found, so the whole memory cache is
        // cleared instead.
        keyOrNull(server, id, video, privatePreview)?.let { remove(context, it) } ?: clearMemory()
    }

    private fun remove(context: Context, key: Key) {
        synchronized(lock) { memory.remove(key) }; synchronized(diskLock) { file(context, key).delete() }
    }

    suspend fun load(
        context: Context,
        server: ServerSession,
        id: String,
        video: Boolean,
        privatePreview: Boolean = false,
    ): Bitmap {
        // Accepts only 1 to 36 ASCII letters, digits or hyphens before the id is used in keys and
        // file names.
        require(Regex("[A-Za-z0-9-]{1,36}").matches(id))
        val key = key(server, id, video, privatePreview)
        val app = context.applicationContext
        val flight = synchronized(lock) {
            // A lazy start lets the flight be stored and its completion hook attached under the
            // lock before any work runs.
            flights[key] ?: scope.async(start = CoroutineStart.LAZY) {
                loadOnce(app, key)
            }.also { created ->
                flights[key] = created
                created.invokeOnCompletion {
                    // The identity check stops a finished flight from removing a newer one stored
                    // under the same key.
                    synchronized(lock) { if (flights[key] === created) flights.remove(key) }
                }
            }
        }
        // Because the flight runs in the object's own scope, a cancelled caller stops only its own
        // await and other waiters keep the shared load.
        flight.start()
        return flight.await().also {
            currentCoroutineContext().ensureActive()
            // The shared result is checked again for this caller, since the session may have
            // changed during the wait.
            check(server.currentPreviewIdentity(key.owner)) { "连接或登录状态已改变" }
        }
    }

    internal suspend fun loadOnce(context: Context, key: Key): Bitmap {
        var downloaded: String? = null
        try {
            val server = key.owner.session
            fun checkOwner() {
                check(server.currentPreviewIdentity(key.owner)) { "连接或登录状态已改变" }
            }
            checkOwner()
            // A memory hit is still sent to the server for authorization before it is returned.
            synchronized(lock) { memory[key]?.takeIf { !it.isRecycled } }?.let {
                server.authorizePreview(
                    key.mediaId,
                    key.video,
                    key.owner,
                    key.privatePreview,
                )
                checkOwner()
                return it
            }
            val target = file(context, key)
            if (synchronized(diskLock) { target.isFile }) {
                // Cached previews are only served after the server still authorizes them.
                server.authorizePreview(
                    key.mediaId,
                    key.video,
                    key.owner,
                    key.privatePreview,
                )
                checkOwner()
                val decoded: Bitmap? = synchronized(diskLock) {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // Files over 1 MiB, or empty, are never bounds-decoded, so outWidth stays 0
                    // and the bounds check below rejects them.
                    if (target.length() in 1..1_048_576) BitmapFactory.decodeFile(target.path, bounds)
                    if (bounds.outWidth !in 1..MAX_SIDE || bounds.outHeight !in 1..MAX_SIDE) null
                    else BitmapFactory.decodeFile(target.path)?.also {
                        // Touching the file moves it toward the front of trim's newest-first
                        // order.
                        target.setLastModified(System.currentTimeMillis())
                    }
                }
                if (decoded != null) {
                    server.commitPreview(key.owner) {
                        synchronized(lock) { memory.put(key, decoded) }
                    }
                    return decoded
                }
                // An unreadable or oversized file is deleted, and the preview is fetched again
                // below.
                synchronized(diskLock) { target.delete() }
            }
            // A video first tries a poster built from ranged requests. Null falls back to a full
            // preview download.
            val bitmap = if (key.video) server.withVideoPosterRanges(key.owner, key.mediaId, MAX_SIDE, key.privatePreview) else null
            checkOwner()
            val decoded = if (bitmap != null) scalePreview(bitmap, MAX_SIDE) else {
                downloaded = server.downloadPreviewResult(context, key.mediaId, key.video, key.owner, key.privatePreview)
                checkOwner()
                decode(context, downloaded, key.video)
            }
            currentCoroutineContext().ensureActive()
            checkOwner()
            var temporary: File? = null
            try {
                synchronized(diskLock) {
                    directory(context).mkdirs()
                    // The PNG is written to a temporary file and synced, so the target name only
                    // ever appears with complete contents.
                    temporary = File.createTempFile("preview-", ".part", directory(context))
                    temporary.outputStream().use {
                        check(decoded.compress(Bitmap.CompressFormat.PNG, 100, it))
                        it.fd.sync()
                    }
                }
                server.commitPreview(key.owner) {
                    // The file is renamed and the bitmap is put in memory only inside
                    // commitPreview for this owner.
                    synchronized(diskLock) { temporary?.renameTo(target) }
                    synchronized(lock) { memory.put(key, decoded) }
                }
                synchronized(diskLock) { trim(context) }
            } catch (_: IOException) {
                server.commitPreview(key.owner) {
                    synchronized(lock) { memory.put(key, decoded) }
                }
            } finally {
                // After a successful rename the old temporary path no longer exists. After a
                // failure this removes the leftover part file.
                temporary?.delete()
            }
            return decoded
        } catch (error: Exception) {
            // These statuses drop the memory and disk copies so that stale previews are not served
            // again.
            if (error is ServerHttpException && error.status in setOf(401, 403, 404, 410)) remove(context, key)
            throw error
        } finally {
            downloaded?.takeIf { it.startsWith("file:") }?.let { File(Uri.parse(it).path ?: "").delete() }
        }
    }

    // Keeps the newest files within the file-count and total-size limits.
    private fun trim(context: Context) {
        var total = 0L
        directory(context).listFiles()?.filter { it.extension == "png" }
            ?.sortedByDescending { it.lastModified() }.orEmpty()
            .forEachIndexed { index, file ->
                total += file.length()
                if (index >= DISK_FILES || total > DISK_BYTES) file.delete()
            }
    }
}
