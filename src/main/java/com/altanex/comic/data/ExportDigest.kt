/*
 * Streams the content URI in 64 KiB chunks into a SHA-256 digest. Before each chunk it checks for
 * coroutine cancellation and that the connection is still current in the session. It then adds the
 * chunk to a running byte total, which fails the run once it passes maxBytes; a null maxBytes
 * means no limit.
 */
package com.altanex.comic.data

import android.content.Context
import android.net.Uri
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class ExportDigest(
    private val context: Context, private val uri: String, private val session: ServerSession,
    private val connection: ServerSession.Connection, private val maxBytes: Int?
) {
    suspend fun run(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        context.contentResolver.openInputStream(Uri.parse(uri)).use { input ->
            if (input == null) error("素材无法读取")
            val buffer = ByteArray(65536)
            var total = 0L
            var read = input.read(buffer)
            while (read != -1) {
                currentCoroutineContext().ensureActive()
                session.checkCurrent(connection)
                total += read
                if (maxBytes != null && total > maxBytes.toLong()) error("素材不能超过 ${maxBytes / 1024 / 1024}MB")
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
