/*
 * Titled message record with body and time; read defaults to false.
 */
package com.altanex.comic.model

data class VirtualNotice(val id: String, val title: String, val body: String, val time: Long, val read: Boolean = false)
