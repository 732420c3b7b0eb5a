/*
 * Click action that opens the work referenced by one history record.
 */
package com.altanex.comic.ui.screens

private class OpenHistoryWorkAction(
    private val onOpenWork: (Int) -> Unit,
    private val record: HistoryItem
) : () -> Unit {
    override fun invoke() {
        onOpenWork(record.workId)
    }
}
