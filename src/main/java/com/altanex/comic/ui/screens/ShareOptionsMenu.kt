/*
 * Adds more share targets next to the main row, chosen by isPreview. Preview mode offers Douyin
 * and Kuaishou, each calling share with a null flag and that app's package name. Otherwise, a
 * delete entry that sets deleting appears for the user's own published asset, followed by a More
 * entry. Every entry is disabled while preparing.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun ShareOptions.Menu(modifier: Modifier) {
    if (isPreview) {
        // Share straight to the given app package
        val onDouyin = remember(asset, onToast, scope, context, server, onBack, pendingReview) {
            { share(null, "com.ss.android.ugc.aweme") }
        }
        LanhuShareOption(
            label = "抖音",
            modifier = modifier,
            tag = "share_douyin",
            enabled = !preparing,
            onClick = onDouyin,
        )
        val onKuaishou = remember(asset, onToast, scope, context, server, onBack, pendingReview) {
            { share(null, "com.smile.gifmaker") }
        }
        LanhuShareOption(
            label = "快手",
            modifier = modifier,
            tag = "share_kuaishou",
            enabled = !preparing,
            onClick = onKuaishou,
        )
    } else {
        // Both conditions must hold, so an unpublished asset or one that is not mine gets no
        // delete entry.
        if (asset.mine && asset.published) {
            // Only sets the deleting flag; no deletion happens here.
            val onDelete = remember { { deleting = true } }
            LanhuShareOption(
                label = "删除",
                modifier = modifier,
                icon = SocialDeleteIcon,
                enabled = !preparing,
                onClick = onDelete,
            )
        }
        // Unlike the preview entries, no package name is passed here.
        val onMore = remember(asset, onToast, scope, context, server, onBack, pendingReview) {
            { share(null) }
        }
        LanhuShareOption(
            label = "更多",
            modifier = modifier,
            icon = Icons.Outlined.MoreHoriz,
            enabled = !preparing,
            onClick = onMore,
        )
    }
}
