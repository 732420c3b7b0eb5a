/*
 * Opens a work by id through the community handler with the fixed category and path, or through
 * the plain work opener when that handler is null.
 */
package com.altanex.comic.ui.screens

private class ServerCommunityWorkOpener(
    private val onOpenCommunityWork: ((String, String, String) -> Unit)?,
    private val category: String,
    private val path: String,
    private val onOpenWork: (String) -> Unit,
) : Function1<String, Unit> {
    override fun invoke(id: String) {
        if (onOpenCommunityWork != null) onOpenCommunityWork(id, category, path) else onOpenWork(id)
    }
}
