/*
 * Lays out the share options for an asset as an extension on ShareOptions, reading its shared
 * state and callbacks. Preview mode adds a community entry, while non-preview mode adds a download
 * entry that only sets exporting. Both WeChat entries call share, and every entry is disabled
 * while preparing is true.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun ShareOptions.Content(modifier: Modifier) {
    if (isPreview) {
        // Publishes only when onPublish is non-null and the asset is mine; in every other case,
        // including a null callback, it shows a toast instead.
        val onCommunity = remember(onPublish, asset, onToast) {
            {
                if (onPublish != null && asset.mine) onPublish.invoke(asset.id)
                else onToast("请从自己的作品进入发布")
            }
        }
        LanhuShareOption(
            "社区",
            modifier,
            tag = "share_community",
            enabled = !preparing,
            onClick = onCommunity,
        )
    }
    // The only difference between the two WeChat entries is the flag passed to share: false here,
    // true for the timeline entry.
    val onWeChatFriend = remember(asset, onToast, scope, context, server, onBack, pendingReview) {
        { share(false) }
    }
    LanhuShareOption(
        "微信朋友",
        modifier,
        tag = "wechat_friend",
        enabled = !preparing,
        onClick = onWeChatFriend,
    )
    val onWeChatTimeline = remember(asset, onToast, scope, context, server, onBack, pendingReview) {
        { share(true) }
    }
    LanhuShareOption(
        if (isPreview) "微信朋友圈" else "朋友圈",
        modifier,
        tag = "wechat_timeline",
        enabled = !preparing,
        onClick = onWeChatTimeline,
    )
    LanhuShareOption(
        "复制链接",
        modifier,
        icon = SocialLinkIcon,
        enabled = !preparing,
        onClick = { onToast("此素材尚无公开链接，请先发布并通过审核后分享链接") },
    )
    if (!isPreview) {
        // Remembered without keys, because the lambda only assigns a flag.
        val onDownload = remember { { exporting = true } }
        LanhuShareOption(
            "下载",
            modifier,
            icon = SocialDownloadIcon,
            enabled = !preparing,
            onClick = onDownload,
        )
    }
}
