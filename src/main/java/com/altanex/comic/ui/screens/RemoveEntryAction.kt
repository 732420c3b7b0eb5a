/*
 * Marks an entry for removal whenever the captured session owner is still current. Unlike
 * RemoveFavoriteAction, it does not check a busy flag first.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSession

private class RemoveEntryAction(
    private val entry: FavoriteAssetEntry,
    private val origin: String,
    private val server: ServerSession,
    private val account: String,
    private val epoch: Long,
    private val removing: MutableState<FavoriteAssetEntry?>,
) : () -> Unit {
    override fun invoke() {
        if (ownerCurrent(origin, server, account, epoch)) removing.value = entry
    }
}
