/*
 * Builds and parses cloud media markers shaped NAMESPACE:origin:account:mediaId, accepting MEDIA
 * or KLING namespaces.
 */
package com.altanex.comic.model

import kotlin.text.Regex

object CloudMediaIdentity {
    private val namespaces = listOf("MEDIA", "KLING")

    fun isCloud(marker: String): Boolean = namespaces.any { marker.startsWith("$it:") }

    /**
     * New markers always use the first namespace, MEDIA.
     */
    fun marker(origin: String, account: String, mediaId: String): String =
        "${namespaces.first()}:$origin:$account:$mediaId"

    /**
     * Throws when origin or account differ, or when the remaining id is not 1–36 letters, digits
     * or hyphens.
     */
    fun mediaId(marker: String, origin: String, account: String): String {
        val prefix = namespaces.map { "$it:$origin:$account:" }
            .firstOrNull(marker::startsWith)
            ?: error("请登录生成该素材的原账号".toString())
        val id = marker.removePrefix(prefix)
        check(id.matches(Regex("[A-Za-z0-9-]{1,36}"))) { "素材编号无效，请重新导入" }
        return id
    }

    fun matches(marker: String, origin: String, account: String, mediaId: String): Boolean {
        return runCatching { mediaId(marker, origin, account) == mediaId }.getOrDefault(false)
    }
}
