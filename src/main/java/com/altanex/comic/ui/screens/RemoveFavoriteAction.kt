/*
 * Marks an entry for removal by setting removing, but only when busy is false and the captured
 * session owner still passes ownerCurrent.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSession

private class RemoveFavoriteAction(
    private val entry: FavoriteAssetEntry,
    private val busy: MutableState<Boolean>,
    private val origin: String,
    private val server: ServerSession,
    private val account: String,
    private val epoch: Long,
    private val removing: MutableState<FavoriteAssetEntry?>,
) : () -> Unit {
    override fun invoke() {
        if (!busy.value && ownerCurrent(origin, server, account, epoch)) removing.value = entry
    }
}
