/*
 * Returns a handler that calls workspace.follow(author) each time it runs.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.model.LocalWorkspace

internal fun followCreatorClick(workspace: LocalWorkspace, author: String): () -> Unit = {
    workspace.follow(author)
}
