/*
 * A no-argument click action that reports its captured item to onSelected.
 */
package com.altanex.comic.ui.screens

internal class ChoiceItemClick(
    internal val onSelected: (String) -> Unit,
    internal val item: String,
) : () -> Unit {

    override fun invoke() {
        onSelected(item)
    }
}
