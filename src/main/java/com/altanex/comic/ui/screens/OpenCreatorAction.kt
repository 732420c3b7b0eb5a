/*
 * A no-argument action that passes its stored creator to the callback.
 */
package com.altanex.comic.ui.screens

internal class OpenCreatorAction(
    private val onOpenCreator: (String) -> Unit,
    private val creator: String,
) : () -> Unit {
    override fun invoke() {
        onOpenCreator.invoke(creator)
    }
}
