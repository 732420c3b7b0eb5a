/*
 * Binds three share states to closeShare as a zero-argument callback usable wherever a () -> Unit
 * is expected.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

private class CloseShareAction(
    private val shareSheet: MutableState<Boolean>,
    private val manageShare: MutableState<Boolean>,
    private val pendingChannel: MutableState<String>,
) : () -> Unit {
    override fun invoke() = closeShare(shareSheet, manageShare, pendingChannel)
}
