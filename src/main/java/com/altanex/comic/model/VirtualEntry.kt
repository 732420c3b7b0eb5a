/*
 * Value record pairing a titled amount with its time.
 */
package com.altanex.comic.model

data class VirtualEntry(val id: String, val title: String, val amount: Int, val time: Long)
