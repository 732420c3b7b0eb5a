/*
 * Gates storage callbacks behind a check that runs on every call. While current returns false, get
 * yields null and put and remove do nothing.
 */
package com.altanex.comic.ui.screens

class ServerReadCache(
    private val current: () -> Boolean,
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit,
    private val erase: (String) -> Unit,
) {
    fun isCurrent(): Boolean = current()

    fun get(key: String): String? = if (current()) read(key) else null

    fun put(key: String, json: String) {
        if (current()) write(key, json)
    }

    fun remove(key: String) {
        if (current()) erase(key)
    }
}
