/*
 * One home-display update: the visibility flag and its version.
 */
package com.altanex.comic.data

data class HomeDisplayEvent(
    val visible: Boolean,
    val version: Long,
)
