/*
 * Rules for reading catalog entries: which cover addresses may be fetched and which value a style
 * entry stands for.
 */
package com.altanex.comic.data

import java.net.URI

object CatalogRules {
    /** The address when it is an absolute https URL with a host, else null. */
    fun httpsUrl(value: String): String? {
        val address = value.trim()
        val uri = runCatching { URI(address) }.getOrNull() ?: return null
        return address.takeIf { uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank() }
    }

    /** The first non-blank of the style's prompt, style, key and title, trimmed. */
    fun styleValue(prompt: String, style: String, key: String, title: String): String =
        sequenceOf(prompt, style, key, title).map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()

    /** The policy sections the policies page can show, by their published titles. */
    val policySections = listOf("用户协议", "隐私政策", "会员规则", "自动续费协议", "算力规则")

    /** The section a published policy title belongs to, or null when it names none of them. */
    fun policySection(title: String): String? = when {
        "隐私" in title -> "隐私政策"
        "续费" in title -> "自动续费协议"
        "会员" in title -> "会员规则"
        "算力" in title -> "算力规则"
        "用户" in title || "服务协议" in title -> "用户协议"
        else -> null
    }
}
