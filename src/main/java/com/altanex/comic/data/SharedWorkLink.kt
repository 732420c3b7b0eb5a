/*
 * Checks a shared work URL against an expected origin and pulls out the work reference. Any failed
 * check returns null: null or overlong input, unparseable URIs, a query or fragment, or a path
 * outside the pattern. sameOrigin requires HTTPS, the same host and effective port, and no user
 * info.
 */
package com.altanex.comic.data

import java.net.URI

data class SharedWorkLink(
    val origin: String,
    val reference: String,
) {
    companion object {
        private val path = Regex(
            "/open-work/([a-f0-9]{32}|(?:official|public)-[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12})",
        )

        fun parse(value: String?, expectedOrigin: String): SharedWorkLink? {
            if (value == null || value.length > 512) return null
            val expected = runCatching { URI(expectedOrigin) }.getOrNull() ?: return null
            val uri = runCatching { URI(value) }.getOrNull() ?: return null
            if (!uri.sameOrigin(expected) || uri.rawQuery != null || uri.rawFragment != null) return null
            val match = path.matchEntire(uri.rawPath.orEmpty()) ?: return null
            // The stored origin is the expected origin without trailing slashes, not text taken
            // from the link.
            return SharedWorkLink(expectedOrigin.trimEnd('/'), match.groupValues[1])
        }

        private val URI.sameOriginPort: Int
            get() = if (port < 0) 443 else port

        private fun URI.sameOrigin(expected: URI): Boolean {
            return scheme.equals("https", ignoreCase = true) &&
                scheme.equals(expected.scheme, ignoreCase = true) &&
                host != null &&
                host.equals(expected.host, ignoreCase = true) &&
                sameOriginPort == expected.sameOriginPort &&
                rawUserInfo == null
        }
    }
}
