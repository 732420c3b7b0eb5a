/*
 * Maps each profile tab title to the endpoint path and cache key for its list of works.
 */
package com.altanex.comic.ui.screens

internal enum class ProfileWorkFeed(
    val title: String,
    val path: String,
) {
    Published("已发布", "/api/client/posts/mine"),
    Liked("喜欢", "/api/client/posts/likes/list");

    val cacheKey: String
        get() = "profile-posts:$title"

    companion object {
        /**
         * Any unmatched title falls back to Published.
         */
        fun forTitle(title: String): ProfileWorkFeed =
            entries.firstOrNull { it.title == title } ?: Published
    }
}
