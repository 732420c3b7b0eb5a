/*
 * Keeps one random UUID for each origin, account, task and title, in private SharedPreferences
 * under a SHA-256 hex key. retain hands back the stored UUID or creates and saves a new one, so
 * retries reuse the same id. complete and resetDeleted remove the entry. A stored value that is
 * not a canonical UUID string raises IllegalStateException. All calls share one lock across
 * instances.
 */
package com.altanex.comic.data

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.UUID

class PendingTemplateStore(private val storage: Storage) {
    constructor(context: Context) : this(
        PreferencesStorage(context.applicationContext.getSharedPreferences("cloud_template_pending_v1", Context.MODE_PRIVATE)),
    )

    fun retain(origin: String, account: String, task: String, title: String): String = synchronized(lock) {
        val key = scope(origin, account, task, title)
        // Reusing an existing value keeps the id stable across retries. The put result is checked
        // because commit reports failure as false.
        val value = storage.get(key)?.valid() ?: UUID.randomUUID().toString()
        check(storage.put(key, value)) { "无法保留模板请求，尚未提交，请检查设备存储空间" }
        value
    }

    /**
     * Returns true once the key is gone, including when it was already absent. If the removal
     * fails, the expected value is written back and false is returned, so the record stays
     * pending.
     */
    fun complete(origin: String, account: String, task: String, title: String, expected: String): Boolean = synchronized(lock) {
        val key = scope(origin, account, task, title)
        val current = storage.get(key)?.valid()
        check(current == null || current == expected) { "模板请求已变化，请重新核对" }
        if (storage.remove(key)) return true
        storage.put(key, expected.valid())
        return false
    }

    fun resetDeleted(origin: String, account: String, task: String, title: String) = synchronized(lock) {
        val key = scope(origin, account, task, title)
        val previous = storage.get(key)?.valid()
        // Unlike complete, this removes the entry whatever it holds. The lambda runs only when
        // removal fails, and it puts the old value back before the exception.
        check(storage.remove(key)) {
            if (previous != null) storage.put(key, previous)
            "本机原请求暂不可更新，请稍后再试"
        }
    }

    private fun scope(origin: String, account: String, task: String, title: String): String {
        require(origin.isNotBlank() && account.isNotBlank() && task.isNotBlank() && title.isNotBlank()) { "请登录原账号后核对模板" }
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(listOf(origin, account, task, title).joinToString("\u0000").toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun String.valid(): String {
        // The round trip rejects non-canonical text: an uppercase UUID parses, but toString gives
        // lowercase, so it fails the check.
        check(runCatching { UUID.fromString(this).toString() == this }.getOrDefault(false)) { "原模板请求记录异常，请保留应用数据并联系管理员" }
        return this
    }

    interface Storage {
        fun get(key: String): String?
        fun put(key: String, value: String): Boolean
        fun remove(key: String): Boolean
    }

    private class PreferencesStorage(private val preferences: SharedPreferences) : Storage {
        override fun get(key: String) = preferences.getString(key, null)
        override fun put(key: String, value: String) = preferences.edit().putString(key, value).commit()
        override fun remove(key: String) = preferences.edit().remove(key).commit()
    }

    private companion object {
        val lock = Any()
    }
}
