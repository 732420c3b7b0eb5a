/*
 * Bundles title, prompt, time, cost and status strings with an integer workId.
 */
package com.altanex.comic.ui.screens

internal data class HistoryItem(val title: String, val prompt: String, val time: String, val cost: String, val status: String, val workId: Int)
