package com.altanex.comic.data

import android.media.MediaDataSource
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Gives a media reader random access to remote bytes by fetching 32 KiB chunks through the read
 * callback and caching them by chunk start. The first size query fetches chunk 0 to learn the
 * total. Any problem latches failed: the eighth request is used up, four seconds have passed since
 * construction, the total size changes, a chunk is empty, or the fetch throws. After that every
 * read returns -1. A ServerHttpException is kept for the caller. Synchronized methods serialize
 * access to the cache.
 */
internal class PosterDataSource(private val read: (Long, Int) -> VideoPosterRange) : MediaDataSource() {
    private val chunks = mutableMapOf<Long, ByteArray>()
    private val startedAt = SystemClock.elapsedRealtime()
    private var requests = 0
    private var total: Long? = null
    private var closed = false
    @Volatile var failed = false
        private set
    @Volatile var authorizationFailure: ServerHttpException? = null
        private set

    @Synchronized
    override fun getSize(): Long {
        // Size stays unknown until a chunk arrives, and is -1 if that fetch fails.
        if (total == null) chunk(0L)
        return total ?: -1L
    }

    @Synchronized
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (size == 0) return 0
        val length = getSize()
        // A size of -1 also ends here, because any position ≥ 0 is ≥ -1.
        if (closed || failed || position < 0 || position >= length) return -1
        var written = 0
        while (written < size) {
            val absolute = position + written
            if (absolute >= length) break
            // Worked example: position 40000 gives start 32768 and from 7232, so at most
            // 32768−7232=25536 bytes are copied from that chunk.
            val start = absolute / CHUNK * CHUNK
            val bytes = chunk(start) ?: break
            val from = (absolute - start).toInt()
            val count = minOf(size - written, bytes.size - from)
            // A chunk shorter than the offset gives count ≤ 0 and stops the loop.
            if (count <= 0) break
            bytes.copyInto(buffer, offset + written, from, from + count)
            written += count
        }
        return if (written > 0) written else -1
    }

    @Synchronized
    override fun close() {
        closed = true
        chunks.clear()
    }

    private fun chunk(start: Long) = if (closed || failed) null else chunks[start] ?: run {
        // Eight requests cap the data at about 256 KiB. The deadline runs from construction, not
        // from each request.
        if (requests >= MAX_REQUESTS || SystemClock.elapsedRealtime() - startedAt >= READ_DEADLINE_MS) {
            failed = true
            return@run null
        }
        requests++
        try {
            val result = read(start, CHUNK.toInt())
            val knownTotal = total
            // A changed total means the ranges came from different content, so chunks are not
            // mixed.
            if (knownTotal != null && result.totalSize != knownTotal) {
                failed = true
                return@run null
            }
            // An empty chunk would stop the read loop from advancing, so it counts as failure.
            if (result.bytes.isEmpty()) {
                failed = true
                return@run null
            }
            total = result.totalSize
            result.bytes.also { chunks[start] = it }
        } catch (error: ServerHttpException) {
            authorizationFailure = error
            failed = true
            null
        } catch (error: IOException) {
            failed = true
            null
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than latched, so it reaches the caller.
            throw error
        } catch (error: IllegalStateException) {
            failed = true
            null
        }
    }

    private companion object {
        const val CHUNK = 32L * 1024L
        private const val MAX_REQUESTS = 8
        private const val READ_DEADLINE_MS = 4_000L
    }
}
