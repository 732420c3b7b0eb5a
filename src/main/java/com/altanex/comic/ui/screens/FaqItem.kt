/*
 * Holds one FAQ entry, a question and its answer, tagged with a category string.
 */
package com.altanex.comic.ui.screens

internal data class FaqItem(
    val question: String,
    val answer: String,
    val category: String
)
