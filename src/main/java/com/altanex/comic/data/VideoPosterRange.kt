/*
 * One fetched chunk of a video and the video's full byte size.
 */
package com.altanex.comic.data

internal data class VideoPosterRange(
    val totalSize: Long,
    val bytes: ByteArray,
)
