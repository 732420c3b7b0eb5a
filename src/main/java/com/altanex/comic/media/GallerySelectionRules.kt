/*
 * Checks whether a candidate item may join the current selection. It returns a user-facing message
 * on refusal, or null when the item is allowed. The rules run in a fixed order, so the first
 * failing rule decides the message.
 */
package com.altanex.comic.media

fun gallerySelectionError(
    config: GalleryPickerConfig,
    selected: List<GalleryMedia>,
    candidate: GalleryMedia,
    history: List<GalleryMedia> = emptyList()
): String? {
    // An item already selected under the same key is not an error, so re-picking it passes.
    if (selected.any { it.selectionKey == candidate.selectionKey }) return null
    // The same URI under a different key, such as history versus system gallery, is refused.
    if (selected.any { it.uri == candidate.uri }) {
        return "该文件已从其他作品选择，请先移除已有素材"
    }
    if (candidate.video && !config.allowVideos) return "此处仅支持选择图片"
    if (!candidate.video &&
        (!config.allowImages || !candidate.mimeType.startsWith("image/"))
    ) {
        return "此处不支持该文件类型"
    }
    // Images are exempt from systemVideosOnly only when a history entry matches both their
    // sourceId and uri.
    val isImportedGalleryImage = !candidate.video && candidate.isCurrentGalleryHistory(history)
    if (config.systemVideosOnly && !candidate.video && !isImportedGalleryImage) {
        return "手机相册仅支持视频，请从历史创作选择图片"
    }
    // Example: a maxVideoDurationMs of 15500 is shown as 15S, because integer division truncates.
    if (candidate.video && candidate.durationMs > config.maxVideoDurationMs) {
        return "仅支持最长 ${config.maxVideoDurationMs / 1_000}S 的视频"
    }
    if (candidate.video && candidate.durationMs <= 0L) return "无法读取视频时长，请重新选择"
    // The minimum is exclusive: a duration equal to minVideoDurationMs is rejected.
    if (candidate.video && config.minVideoDurationMs > 0L &&
        candidate.durationMs <= config.minVideoDurationMs
    ) {
        return "视频时长需大于 ${config.minVideoDurationMs / 1_000}S"
    }
    if (candidate.sizeBytes > if (candidate.video) config.maxVideoBytes else config.maxImageBytes) {
        return "${if (candidate.video) "视频" else "图片"}大小超过限制"
    }
    // Counts cover only the existing selection, so the candidate is refused once its type quota or
    // the total is already full.
    if (selected.size >= config.maxTotal ||
        candidate.video && selected.count { it.video } >= config.maxVideos ||
        !candidate.video && selected.count { !it.video } >= config.maxImages
    ) {
        return "超过上限，请先移除已有素材"
    }
    return null
}

/**
 * Requires a non-blank sourceId, and a history entry must match both the sourceId and the uri.
 */
fun GalleryMedia.isCurrentGalleryHistory(history: List<GalleryMedia>): Boolean =
    !sourceId.isNullOrBlank() && history.any {
        it.sourceId == sourceId && it.uri == uri
    }
