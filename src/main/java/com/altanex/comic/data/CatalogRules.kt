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
}
