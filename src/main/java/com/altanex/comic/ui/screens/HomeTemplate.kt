/*
 * Pairs a title with an integer image value, visible only in this file.
 */
package com.altanex.comic.ui.screens

private data class HomeTemplate(val title: String, val image: Int)
