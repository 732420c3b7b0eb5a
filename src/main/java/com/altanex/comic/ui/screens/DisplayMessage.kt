/*
 * The text a screen shows for a failed action: the failure's own message, or the screen's
 * fallback when the failure carries none.
 */
package com.altanex.comic.ui.screens

/** This failure's message when it has one, otherwise [fallback]. */
internal fun Throwable.displayMessage(fallback: String): String = message?.takeIf { it.isNotBlank() } ?: fallback
