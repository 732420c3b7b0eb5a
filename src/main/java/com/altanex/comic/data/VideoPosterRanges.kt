/*
 * Fetches a video in small HTTP byte ranges and decodes its first frame as a poster bitmap.
 * readVideoPosterRange sends one Range request and returns the chunk only when a 206 response's
 * type, encoding, Content-Range and length all match the request. A 200, 501 or 416 gives null
 * instead. decodeVideoPosterRanges wraps a read callback in PosterDataSource and passes it to
 * MediaMetadataRetriever. It recycles the bitmap whenever the source reports failure or an error
 * escapes.
 */
package com.altanex.comic.data

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

internal const val VIDEO_POSTER_RANGE_BUDGET_MS = 4_000L
private const val MAX_VIDEO_BYTES = 100L * 1024L * 1024L
private const val CHUNK_BYTES = 32 * 1024
private const val MAX_REQUESTS = 8
private val CONTENT_RANGE = Regex("bytes (\\d+)-(\\d+)/(\\d+)")

internal fun readVideoPosterRange(
    connection: HttpURLConnection,
    start: Long,
    count: Int,
    checkpoint: () -> Unit,
): VideoPosterRange? {
    require(start in 0..<MAX_VIDEO_BYTES)
    require(count in 1..CHUNK_BYTES)
    // The Range end is inclusive, so start 0 and count 32768 request bytes 0-32767.
    val requested = start + count - 1
    connection.setRequestProperty("Range", "bytes=$start-$requested")
    connection.setRequestProperty("Accept-Encoding", "identity")
    val code = connection.responseCode
    // This lets the caller abort right after the blocking wait for the status code.
    checkpoint()
    when (code) {
        HttpURLConnection.HTTP_OK,
        HttpURLConnection.HTTP_NOT_IMPLEMENTED,
        416,
        -> return null
        HttpURLConnection.HTTP_PARTIAL -> Unit
        else -> throw ServerHttpException(
            code,
            "\u7d20\u6750\u6682\u4e0d\u53ef\u89c1\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u6216\u7a0d\u540e\u91cd\u8bd5",
        )
    }
    // Only video/mp4 is accepted; parameters after ';' are ignored.
    if ((connection.contentType.orEmpty().substringBefore(';') != "video/mp4")) return null
    val encoding = connection.contentEncoding
    if (encoding != null && encoding.isNotBlank() && !encoding.equals("identity", ignoreCase = true)) return null
    val match = CONTENT_RANGE.matchEntire(connection.getHeaderField("Content-Range").orEmpty())
        ?: return null
    val rangeStart = match.groupValues[1].toLongOrNull() ?: return null
    val rangeEnd = match.groupValues[2].toLongOrNull() ?: return null
    val total = match.groupValues[3].toLongOrNull() ?: return null
    // The server may cut the last chunk short. For total 10000 and a request for 8192-40959,
    // rangeEnd must be exactly 9999.
    if (total !in 1..MAX_VIDEO_BYTES || rangeStart != start ||
        rangeEnd != minOf(requested, total - 1) || rangeEnd < rangeStart
    ) return null
    val length = rangeEnd - rangeStart + 1
    // A value of -1 means no Content-Length header; otherwise it must equal the range length.
    if (connection.getContentLengthLong() >= 0 && connection.getContentLengthLong() != length) return null
    val buffer = ByteArrayOutputStream(length.toInt())
    connection.inputStream.use { body ->
        DownloadIntegrity.copy(body, buffer, length, length, checkpoint)
    }
    return VideoPosterRange(total, buffer.toByteArray())
}

internal fun decodeVideoPosterRanges(
    maxSide: Int,
    read: (Long, Int) -> VideoPosterRange?,
): Bitmap? {
    val source = PosterDataSource { offset, count -> read(offset, count) ?: error("视频封面预读已结束") }
    var bitmap: Bitmap? = null
    try {
        // The retriever runs only when the source reports a positive size; otherwise bitmap stays
        // null.
        if (source.size > 0) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(source)
                // getScaledFrameAtTime needs API 27 or later; older devices get an unscaled frame.
                bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    retriever.getScaledFrameAtTime(
                        0L,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        maxSide,
                        maxSide,
                    )
                } else {
                    retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                }
            } catch (error: RuntimeException) {
                // Cancellation is rethrown; any other runtime error from the retriever just means
                // no poster.
                if (error is CancellationException) throw error
                bitmap = null
            } finally {
                retriever.release()
            }
        }
        // This is checked after release, so an authorization failure recorded by the source
        // reaches the caller even if decoding failed quietly.
        source.authorizationFailure?.let { throw it }
        // A failed source means any decoded frame is recycled and dropped.
        if (source.failed) {
            bitmap?.recycle()
            return null
        }
        return bitmap
    } catch (error: Throwable) {
        bitmap?.recycle()
        throw error
    } finally {
        // The source is closed on every path, including rethrows.
        source.close()
    }
}
