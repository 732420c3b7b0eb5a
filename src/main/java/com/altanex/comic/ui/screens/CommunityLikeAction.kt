/*
 * A no-argument callback that calls workspace.like with the held asset's id each time it runs.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace

private class CommunityLikeAction(
    private val workspace: LocalWorkspace,
    private val asset: LocalAsset
) : () -> Unit {
    override fun invoke() = workspace.like(asset.id)
}
