/*
 * A no-argument action that calls follow on the workspace with its stored creator.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.model.LocalWorkspace

internal class FollowCreatorAction(
    private val workspace: LocalWorkspace,
    private val creator: String,
) : () -> Unit {
    override fun invoke() {
        workspace.follow(creator)
    }
}
