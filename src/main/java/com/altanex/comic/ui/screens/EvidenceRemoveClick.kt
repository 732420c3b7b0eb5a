/*
 * Hands onChange a fresh ArrayList on each click, leaving values untouched.
 */
package com.altanex.comic.ui.screens

// Reports the evidence list without the removed uri.
internal class EvidenceRemoveClick(
    internal val onChange: (List<String>) -> Unit,
    internal val values: List<String>,
    internal val uri: String,
) : () -> Unit {

    override fun invoke() {
        // Minus drops only the first match of uri; an absent uri yields an equal copy.
        onChange(ArrayList(values - uri))
    }
}
