/*
 * Caches decoded preview bitmaps of local assets, keyed by the signed-in owner and a fingerprint
 * of the source. key fingerprints only files in app storage or this package's resources. load
 * decodes on a miss and recomputes owner and key before and after decoding, discarding results for
 * a stale session or a changed source.
 */
package com.altanex.comic.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.LruCache
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Small in-memory cache of decoded local preview frames. */
internal object LocalAssetPreviewCache {
    /**
     * The budget is in bytes, not entries: sizeOf charges each bitmap its allocationByteCount.
     */
    private const val MAX_BYTES = 16 * 1024 * 1024
    private val lock = Any()
    private val images = object : LruCache<LocalPreviewKey, Bitmap>(MAX_BYTES) {
        override fun sizeOf(key: LocalPreviewKey, value: Bitmap): Int = value.allocationByteCount
    }

    /**
     * Without a profile the account is empty, and a new epoch makes every earlier key stale.
     */
    fun owner(server: ServerSession): LocalPreviewOwner = LocalPreviewOwner(
        origin = server.baseUrl,
        account = server.profile?.optString("id").orEmpty(),
        epoch = server.readCacheEpoch,
    )

    /** Only readable files inside app storage or resources of this package get a key; anything else is null. */
    fun key(
        context: Context,
        owner: LocalPreviewOwner,
        asset: LocalAsset,
        brand: Boolean,
        brandVersion: Int = 0,
    ): LocalPreviewKey? {
        val uri = runCatching { Uri.parse(asset.uri) }.getOrNull() ?: return null
        // Any exception while parsing or checking yields null rather than throwing.
        val source = runCatching {
            when (uri.scheme) {
                "file" -> {
                    val file = File(requireNotNull(uri.path)).canonicalFile
                    val roots = listOf(context.filesDir, context.cacheDir)
                    // The trailing separator keeps a sibling like files2 from matching files.
                    if (roots.none { file.path.startsWith(it.canonicalPath + File.separator) }) return null
                    // Putting the modification time and length in the source makes a rewritten
                    // file a new key.
                    if (!file.isFile || !file.canRead() || file.length() <= 0L) return null
                    "file:${file.path}|${file.lastModified()}|${file.length()}"
                }
                "android.resource" -> {
                    // Putting the configuration in the key makes a theme or density change decode
                    // again.
                    if (uri.authority != context.packageName) return null
                    "resource:$uri|${context.resources.configuration}"
                }
                else -> return null
            }
        }.getOrNull() ?: return null
        // Unbranded keys always carry brandVersion 0.
        return LocalPreviewKey(owner, source, asset.video, brand, if (brand) brandVersion else 0)
    }

    fun peek(key: LocalPreviewKey?): Bitmap? = key?.let {
        synchronized(lock) { images.get(it)?.takeIf { bitmap -> !bitmap.isRecycled } }
    }

    suspend fun load(
        context: Context,
        server: ServerSession,
        asset: LocalAsset,
        brand: Boolean,
        expectedOwner: LocalPreviewOwner,
        expectedKey: LocalPreviewKey?,
        brandVersion: Int = 0,
        decode: suspend () -> Bitmap?,
    ): Bitmap? {
        currentCoroutineContext().ensureActive()
        if (!stillCurrent(server, expectedOwner, context, asset, brand, brandVersion, expectedKey)) return null
        // A hit skips decode entirely.
        peek(expectedKey)?.let { return it }
        val bitmap = decode() ?: return null
        currentCoroutineContext().ensureActive()
        // This is checked again after decoding, since the session or file may have changed
        // meanwhile; if so, null is returned and nothing is cached.
        if (!stillCurrent(server, expectedOwner, context, asset, brand, brandVersion, expectedKey)) return null
        // Null keys and bitmaps over the budget are returned uncached.
        if (expectedKey != null && bitmap.allocationByteCount <= MAX_BYTES) {
            synchronized(lock) { images.put(expectedKey, bitmap) }
        }
        return bitmap
    }

    private fun stillCurrent(
        server: ServerSession,
        owner: LocalPreviewOwner,
        context: Context,
        asset: LocalAsset,
        brand: Boolean,
        brandVersion: Int,
        key: LocalPreviewKey?,
    ): Boolean =
        this.owner(server) == owner && this.key(context, owner, asset, brand, brandVersion) == key

    /**
     * Drops every cached frame at once.
     */
    internal fun clear() {
        synchronized(lock) { images.evictAll() }
    }
}
