/*
 * Merges a local asset, cloud record and generation task into one library entry, deriving display
 * flags and a unique tag.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.model.LocalAsset
import java.time.Instant
import org.json.JSONObject

internal data class CreationLibraryItem(
    val key: String,
    val local: LocalAsset? = null,
    val cloud: JSONObject? = null,
    val task: JSONObject? = null,
) {
    /**
     * The local flag wins; otherwise any cloud record decides, since optString never returns null,
     * so the task mode matters only without cloud.
     */
    val video: Boolean get() = (local?.video ?: (cloud?.optString("mime_type")?.startsWith("video/") ?: task?.optString("mode")?.endsWith("VIDEO"))) == true

    /**
     * An unparsable timestamp falls back to the local time, then 0.
     */
    val createdAt: Long
        get() = (cloud ?: task)?.label("created_at")
            ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: local?.createdAt
            ?: 0L

    val active: Boolean get() = task?.optString("state") in setOf("QUEUED", "RUNNING")

    /**
     * Being active already implies a non-null task.
     */
    val processing: Boolean get() = active && generationStatus(checkNotNull(task)) != GenerationStatus.MANUAL_REVIEW

    val selectable: Boolean get() = task == null || (task.optBoolean("can_dismiss") && task.optString("state") in setOf("FAILED", "CANCELLED"))

    /**
     * Task takes precedence, then local; with neither, cloud must be present.
     */
    val tag: String get() = when {
        task != null -> "library-task-${task.getString("id")}"
        local != null -> "library-asset-${local.id}"
        else -> "library-cloud-${cloud!!.getString("id")}"
    }
}
