/*
 * Groups origin and account strings with a Long epoch, visible only in this file.
 */
package com.altanex.comic.ui.screens

internal data class HomeOwner(val origin: String, val account: String, val epoch: Long)
