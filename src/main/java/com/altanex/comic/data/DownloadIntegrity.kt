/*
 * Copies a download body in 64 KiB chunks, calling a checkpoint before each chunk. The copy fails
 * once more than maxBytes arrive, and, when the expected length is known (not negative), unless
 * exactly that many bytes arrived.
 */
package com.altanex.comic.data

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal object DownloadIntegrity {
    fun copy(
        input: InputStream,
        output: OutputStream,
        maxBytes: Long,
        expectedLength: Long,
        checkpoint: () -> Unit,
    ): Long {
        if (expectedLength > maxBytes) throw IOException("文件超过大小限制")
        val buffer = ByteArray(65536)
        var total = 0L
        while (true) {
            checkpoint()
            val read = input.read(buffer)
            if (read == -1) break
            total += read
            if (total > maxBytes) throw IOException("文件超过大小限制")
            output.write(buffer, 0, read)
        }
        if (expectedLength >= 0 && total != expectedLength) throw IOException("下载不完整，请稍后重试")
        return total
    }
}
