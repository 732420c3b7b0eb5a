/*
 * Immutable comment on a work; a non-null parentId marks it as a reply.
 */
package com.altanex.comic.model

data class LocalComment(
    val id: Int,
    val workId: Int,
    val author: String,
    val text: String,
    val parentId: Int? = null,
    val replyTo: String? = null,
    val mine: Boolean = false,
    val liked: Boolean = false
)
