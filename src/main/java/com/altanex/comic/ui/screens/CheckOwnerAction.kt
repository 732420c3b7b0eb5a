/*
 * Wraps a checkOwner call for the given owner key and session as a no-argument callback.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession

private class CheckOwnerAction(
    private val ownerKey: String,
    private val server: ServerSession
) : () -> Unit {
    override fun invoke() {
        checkOwner(
            ownerKey,
            server
        )
    }
}
