package com.altanex.comic.ui.screens

import com.altanex.comic.model.LocalAsset
import java.time.Instant
import org.json.JSONObject

/**
 * Holds one favorite that can come from a local or cloud asset entry, from a post JSON, or from
 * both. Its display fields prefer the local asset, then the post, then the cloud record.
 */
data class LibraryFavorite(
    val key: String,
    val asset: FavoriteAssetEntry? = null,
    val post: JSONObject? = null,
) {
    val local: LocalAsset?
        get() = asset?.local

    /**
     * optString returns an empty string for a missing key, never null. So a blank post value is
     * skipped and the cloud id is used instead.
     */
    val mediaId: String
        get() = post?.optString("media_id")?.takeIf { it.isNotEmpty() }
            ?: asset?.cloud?.optString("id")
            ?: ""

    val video: Boolean
        get() = local?.video ?: ((post ?: asset?.cloud)?.optString("mime_type")?.startsWith("video/") == true)

    val title: String
        get() = local?.title
            ?: post?.optString("title")
            ?: asset?.cloud?.optString("filename")
            ?: ""

    /**
     * A missing or malformed timestamp makes Instant.parse throw. runCatching turns that into 0.
     */
    val createdAt: Long
        get() = local?.createdAt
            ?: runCatching { Instant.parse((post ?: asset?.cloud)?.optString("created_at")).toEpochMilli() }
                .getOrDefault(0L)
}
