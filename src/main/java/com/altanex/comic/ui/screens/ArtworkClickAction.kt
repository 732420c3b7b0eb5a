/*
 * A click handler that opens its bound artwork by passing the artwork's id to onOpenWork.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.model.Artwork

private class ArtworkClickAction(
    private val onOpenWork: (Int) -> Unit,
    private val artwork: Artwork,
) : () -> Unit {
    override fun invoke() {
        onOpenWork(artwork.id)
    }
}
