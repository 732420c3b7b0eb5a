/*
 * Holds the limits for a gallery media picker: allowed kinds, per-kind and total counts, video
 * duration, and byte and dimension bounds. The init block rejects contradictory settings at
 * construction, and forSystemMedia narrows the settings for system media.
 */
package com.altanex.comic.media

data class GalleryPickerConfig(
    val allowImages: Boolean = true,
    val allowVideos: Boolean = false,
    val maxImages: Int = 1,
    val maxVideos: Int = 0,
    val maxTotal: Int = 1,
    val minVideoDurationMs: Long = 3_000L,
    val maxVideoDurationMs: Long = 15_000L,
    val maxImageBytes: Long = 10L * 1024 * 1024,
    val maxVideoBytes: Long = 100L * 1024 * 1024,
    val minImageDimension: Int = 300,
    val cameraEnabled: Boolean = true,
    val showHistory: Boolean = true,
    val maxTotalBytes: Long = 200L * 1024 * 1024,
    val imageMimeTypes: Set<String> = setOf("image/jpeg", "image/png"),
    val systemVideosOnly: Boolean = false,
) {
    init {
        // At least one kind must be allowed, or nothing could be picked.
        require(allowImages || allowVideos)
        require(maxTotal in 1..100 && maxImages in 0..100 && maxVideos in 0..100)
        // An allowed kind needs a positive quota; allowImages with maxImages = 0 throws.
        require(!allowImages || maxImages > 0)
        require(!allowVideos || maxVideos > 0)
        // systemVideosOnly requires videos, so forSystemMedia never disables both kinds.
        require(!systemVideosOnly || allowVideos)
        require(minVideoDurationMs >= 0 && maxVideoDurationMs >= minVideoDurationMs)
        require(maxImageBytes in 1..(50L * 1024 * 1024))
        require(maxVideoBytes in 1..(500L * 1024 * 1024))
        require(maxTotalBytes in 1..(1024L * 1024 * 1024))
        require(minImageDimension >= 0)
    }

    /**
     * Single-kind hints show the smaller of maxTotal and the quota; maxTotal 3 with maxImages 9
     * shows 3.
     */
    val selectionHint: String get() = when {
        allowImages && allowVideos && maxTotal == 1 -> "可选择1个视频或1个图片"
        allowImages && allowVideos -> "可选择${maxVideos}个视频、最多${maxImages}个图片"
        allowVideos -> "可选择${minOf(maxTotal, maxVideos)}个视频"
        else -> "可选择${minOf(maxTotal, maxImages)}个图片"
    }

    fun forSystemMedia(): GalleryPickerConfig =
        if (systemVideosOnly) copy(allowImages = false) else this
}
