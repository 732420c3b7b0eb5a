/*
 * Deletes one library item on the server, then reports its id and closes the screen, but only
 * while the same session owner is signed in.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession

internal suspend fun recycleAndNotify(
    server: ServerSession,
    id: String?,
    onRecycled: (String) -> Unit,
    onDismiss: () -> Unit,
    origin: String,
    account: String,
    epoch: Long,
) {
    recycleLibraryMedia(server, id!!)
    // Stop here if the session owner changed while the request was running.
    checkOwner(server, origin, account, epoch)
    onRecycled(id!!)
    // Dismissal runs after the recycle callback, so the caller can drop the item before the screen
    // closes.
    onDismiss()
}
