/*
 * Keeps at most one pending request payload for each kind, origin and account, as a JSON file
 * named by a SHA-256 hash under the app's files directory. retain writes a payload once and
 * refuses to replace it with a different one, load reads it back, and complete deletes it only
 * when it still equals what the caller confirmed. Every call holds one lock shared by all
 * instances. Each write or delete is read back before the call returns.
 */
package com.altanex.comic.data

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest

class PendingSubmissionStore(private val directory: File) {
    constructor(context: Context) : this(
        File(context.applicationContext.filesDir, "pending-submissions-v1"),
    )

    /**
     * Kind must be one of the three listed values, and blank origin or account fails with
     * IllegalArgumentException before any file is touched.
     */
    private fun file(kind: String, origin: String, account: String): AtomicFile {
        require(kind in setOf("generation", "payment", "subscription") && origin.isNotBlank() && account.isNotBlank()) {
            "请登录原账号后核对未确认请求"
        }
        // The NUL separator keeps ("ab","c") and ("a","bc") apart, and the 32-byte digest becomes
        // a fixed 64-character hex name.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(listOf(kind, origin, account).joinToString("\u0000").toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return AtomicFile(File(directory, "$digest.json"))
    }

    fun load(kind: String, origin: String, account: String): String? = synchronized(lock) {
        val target = file(kind, origin, account)
        // openRead restores the backup left by an interrupted write, so it counts as a record too
        if (!target.baseFile.exists() && !File("${target.baseFile.path}.bak").exists()) return null
        target.openRead().use { input ->
            val buffer = ByteArrayOutputStream()
            val bytes = ByteArray(8192)
            while (true) {
                val read = input.read(bytes)
                if (read < 0) break
                // The size is checked before appending, so a record of 256×1024+1 bytes fails
                // instead of growing the buffer.
                check(buffer.size() + read <= 256 * 1024) { "原请求记录异常，请保留应用数据并联系管理员" }
                buffer.write(bytes, 0, read)
            }
            // A blank record counts as damaged, not absent.
            buffer.toString(Charsets.UTF_8.name()).ifBlank { error("原请求记录异常，请保留应用数据并联系管理员") }
        }
    }

    fun retain(kind: String, origin: String, account: String, payload: String): Unit = synchronized(lock) {
        check(payload.isNotBlank() && payload.toByteArray(Charsets.UTF_8).size <= 256 * 1024) { "原请求内容无法保存，尚未提交" }
        val old = load(kind, origin, account)
        check(old == null || old == payload) { "已有未确认的原请求，请先核对，不能替换其内容" }
        // Retrying with the same payload returns without a rewrite.
        if (old == payload) return
        if (!directory.isDirectory && !directory.mkdirs()) error("无法保存原请求，尚未提交，请检查设备存储空间")
        val target = file(kind, origin, account)
        val output = target.startWrite()
        try {
            output.write(payload.toByteArray(Charsets.UTF_8))
            // Syncing before finishWrite puts the bytes on disk, so a crash leaves either the old
            // record or the new one complete.
            output.fd.sync()
            target.finishWrite(output)
        } catch (error: Exception) {
            target.failWrite(output)
            throw error
        }
        check(load(kind, origin, account) == payload) { "原请求保存未确认，尚未提交" }
    }

    fun complete(kind: String, origin: String, account: String, expected: String): Unit = synchronized(lock) {
        // An absent record returns quietly, so repeating a confirmation does nothing. A mismatch
        // leaves the file in place.
        val current = load(kind, origin, account) ?: return
        check(current == expected) { "原请求记录已变化，请重新核对" }
        file(kind, origin, account).delete()
        check(load(kind, origin, account) == null) { "原请求已确认，但本机记录暂时无法更新，请稍后再核对" }
    }

    companion object {
        private val lock = Any()
    }
}
