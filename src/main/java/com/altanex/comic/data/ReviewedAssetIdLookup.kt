/*
 * Returns a server id for the asset, reusing the cached one or uploading the asset with its
 * expected SHA-256 and caching the new id. safetyUploadMutex is held for the whole run, so a
 * second caller with the same cacheKey waits and then finds the cached id.
 */
package com.altanex.comic.data

import android.content.Context
import com.altanex.comic.model.LocalAsset
import kotlinx.coroutines.sync.withLock

internal class ReviewedAssetIdLookup(
    private val session: ServerSession, private val connection: ServerSession.Connection,
    private val cacheKey: String,
    private val context: Context, private val asset: LocalAsset, private val digest: String
) {
    suspend fun run(): String = session.safetyUploadMutex.withLock {
        session.checkCurrent(connection)
        // A cached value that fails the serverRecordId pattern is ignored and replaced by a fresh
        // upload.
        session.prefs.getString(cacheKey, null)?.takeIf { id -> ServerSession.serverRecordId.matches(id) }
            ?: session.uploadMedia(
                context, asset.uri, 26214400, connection,
                expectedSha256 = digest
            )
                .also { id ->
                    session.commit(connection) {
                        if (!session.prefs.edit().putString(cacheKey, id).commit())
                            error("无法保存素材上传记录，请检查存储空间后重试")
                    }
                }
    }
}
