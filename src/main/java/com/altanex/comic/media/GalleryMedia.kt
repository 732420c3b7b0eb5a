/*
 * Describes one picked gallery item and turns it into a JSON string and back, so a selection can
 * be saved and restored. savedValue writes every field under short keys, and fromSaved reads them
 * back. selectionKey prefers sourceId, then importedSelectionKey, then the URI. As a result, the
 * same file reached through history and through the system gallery gets different keys.
 */
package com.altanex.comic.media

import android.net.Uri
import org.json.JSONObject

data class GalleryMedia(
    val uri: Uri,
    val name: String,
    val mimeType: String,
    val durationMs: Long = 0L,
    val bucketId: String = "",
    val bucketName: String = "",
    val sizeBytes: Long = 0L,
    val modifiedSeconds: Long = 0L,
    val sourceId: String? = null,
    val importedSelectionKey: String? = null
) {
    /**
     * True only for MIME types with the video/ prefix, so an empty mimeType counts as an
     * image-or-other item.
     */
    val video: Boolean
        get() = mimeType.startsWith("video/")

    /**
     * Unique identity for media selected in this picker: the history source id if present,
     * then the imported selection key, then the URI.
     */
    val selectionKey: String
        get() = sourceId?.let { "history:$it" }
            ?: importedSelectionKey
            ?: "uri:$uri"

    /**
     * JSONObject.put removes the key when the value is null, so a null sourceId or
     * importedSelectionKey is simply absent in the output.
     */
    fun savedValue(): String = JSONObject()
        .put("uri", uri.toString())
        .put("name", name)
        .put("mime", mimeType)
        .put("duration", durationMs)
        .put("bucket", bucketId)
        .put("album", bucketName)
        .put("size", sizeBytes)
        .put("modified", modifiedSeconds)
        .put("sourceId", sourceId)
        .put("importedSelectionKey", importedSelectionKey)
        .toString()

    companion object {
        // Any failure, such as text that is not JSON or a missing uri key, yields null instead of
        // throwing; the other fields fall back to empty strings or 0.
        fun fromSaved(value: String): GalleryMedia? = runCatching {
            val json = JSONObject(value)
            // Absent optional keys read as empty strings, and those, along with a literal "null",
            // become null again.
            GalleryMedia(
                uri = Uri.parse(json.getString("uri")),
                name = json.optString("name"),
                mimeType = json.optString("mime"),
                durationMs = json.optLong("duration"),
                bucketId = json.optString("bucket"),
                bucketName = json.optString("album"),
                sizeBytes = json.optLong("size"),
                modifiedSeconds = json.optLong("modified"),
                sourceId = json.optString("sourceId").takeIf { it.isNotBlank() && it != "null" },
                importedSelectionKey = json.optString("importedSelectionKey")
                    .takeIf { it.isNotBlank() && it != "null" }
            )
        }.getOrNull()
    }
}
