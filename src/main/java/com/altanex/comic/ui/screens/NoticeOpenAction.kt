/*
 * Turns a notice click into an index callback, choosing which position to report.
 */
package com.altanex.comic.ui.screens

internal class NoticeOpenAction(
    private val onOpenNotice: (Int) -> Unit,
    private val notice: Notice,
    private val index: Int,
) : () -> Unit {
    // Prefers the notice's position in the full list, falling back to the displayed index.
    override operator fun invoke() {
        // indexOf returns -1 when the notice is absent, so displayed index 2 is reported.
        onOpenNotice(notices.indexOf(notice).takeIf { it >= 0 } ?: index)
    }
}
