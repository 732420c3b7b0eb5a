/*
 * Pieces of the local work detail page that WorkDetailScreen and WorkDetailBoxContent call:
 * WorkDetailContent hands the screen's state on to WorkDetailBoxContent; WorkDetailTopContent is
 * the media area of the feed layout with its column of favorite, comment and share actions;
 * WorkDetailActionLabel is the label of the landscape fullscreen button.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.NativeVideoPlaybackState
import com.altanex.comic.ui.components.NativeVideoPlayer
import com.altanex.comic.ui.theme.paperWhite
import kotlinx.coroutines.CoroutineScope

/**
 * Passes the screen's values on to WorkDetailBoxContent in order: the own unpublished work gets
 * the library layout, playWhenReady shows the back arrow, onClose is the report action and
 * onIndexChange receives the work id to publish.
 */
@Composable
internal fun BoxWithConstraintsScope.WorkDetailContent(
    portraitDevice: Boolean,
    playbackVisible: Boolean,
    asset: LocalAsset,
    playbackActive: Boolean,
    isCurrentPage: Boolean,
    playbackState: NativeVideoPlaybackState,
    showFullscreen: MutableState<Boolean>,
    followed: Boolean,
    isUnpublished: Boolean,
    playWhenReady: Boolean,
    assetId: Int,
    playbackRequested: MutableState<Boolean>,
    onBack: () -> Unit,
    confirmDelete: MutableState<Boolean>,
    onShare: () -> Unit,
    showWorkMenu: MutableState<Boolean>,
    onClose: () -> Unit,
    aspectRatio: Float,
    modelNames: Map<String, String>,
    optionsVisible: MutableState<Boolean>,
    onRecreate: () -> Unit,
    favoriteBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    serverSession: ServerSession,
    workspace: LocalWorkspace,
    onToast: (String) -> Unit,
    showExport: MutableState<Boolean>,
    onIndexChange: (Int) -> Unit,
    onComments: () -> Unit,
    creationDetailsVisible: MutableState<Boolean>,
    remixAllowed: Boolean,
    virtualSession: VirtualSession,
    onAuthor: (String) -> Unit,
    followConfirmed: MutableState<Boolean>,
) = WorkDetailBoxContent(
    portraitDevice,
    playbackVisible,
    asset,
    playbackActive,
    isCurrentPage,
    playbackState,
    showFullscreen,
    followed,
    isUnpublished,
    playWhenReady,
    assetId,
    playbackRequested,
    onBack,
    confirmDelete,
    onShare,
    showWorkMenu,
    onClose,
    aspectRatio,
    modelNames,
    optionsVisible,
    onRecreate,
    favoriteBusy,
    scope,
    serverSession,
    workspace,
    onToast,
    showExport,
    onIndexChange,
    onComments,
    creationDetailsVisible,
    remixAllowed,
    virtualSession,
    onAuthor,
    followConfirmed,
)

/**
 * The feed layout's media area. Outside portrait the media is drawn here (the inline player while
 * a video plays outside fullscreen, otherwise the fitted preview); in portrait it is already
 * behind the page. A paused video that does not autoplay shows the play glyph. The action column
 * sits at the end, clear of the status bar.
 */
@Composable
internal fun BoxWithConstraintsScope.WorkDetailTopContent(
    portrait: Boolean,
    workId: Int,
    asset: LocalAsset,
    autoplay: Boolean,
    playback: NativeVideoPlaybackState,
    playing: MutableState<Boolean>,
    statusInset: Dp,
    playable: Boolean,
    active: Boolean,
    fullScreen: MutableState<Boolean>,
    mediaTop: MutableState<Dp>,
    workspace: LocalWorkspace,
    onComments: () -> Unit,
    favoriteBusy: MutableState<Boolean>,
    favoriteScope: CoroutineScope,
    server: ServerSession,
    onToast: (String) -> Unit,
    onShare: () -> Unit,
) {
    if (!portrait) {
        if (playable && asset.video && !fullScreen.value) {
            NativeVideoPlayer(asset, Modifier.fillMaxSize(), playback = playback, active = active, showControls = false, autoplay = autoplay)
        } else {
            AssetPreview(asset, Modifier.fillMaxSize(), ContentScale.Fit)
        }
    }
    if (asset.video && !autoplay && (!playing.value || !playback.playWhenReady)) {
        CreationPlayGlyph("播放视频")
    }
    // The column keeps below the status bar when the media area starts under it.
    val topClearance = (statusInset - mediaTop.value).coerceAtLeast(0.dp)
    Column(
        Modifier
            .align(Alignment.BottomEnd)
            .padding(top = topClearance, end = 8.dp, bottom = 12.dp)
            .testTag("work-detail-actions-$workId"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SocialReaction(socialStarIcon, if (asset.favorite) "取消收藏" else "收藏", null, asset.favorite) {
            toggleFavorite(asset, favoriteScope, favoriteBusy, server, workspace, onToast)
        }
        SocialReaction(SocialCommentIcon, "评论", workspace.comments.count { it.workId == workId }) { onComments() }
        SocialReaction(socialShareIcon, "分享", null) { onShare() }
    }
}

/** The label of the landscape fullscreen button: videos play, images are viewed. */
@Composable
internal fun WorkDetailActionLabel(asset: LocalAsset) {
    Text(if (asset.video) "全屏播放" else "全屏查看", color = paperWhite, fontSize = 13.sp)
}
