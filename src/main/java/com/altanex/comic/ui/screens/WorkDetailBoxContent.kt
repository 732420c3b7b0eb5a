/*
 * Renders the detail view of one work inside a constrained box, in one of two layouts: a library
 * layout (scrolling media and description with a pinned bar of favorite, download, recreate and
 * publish actions) or a feed layout (tappable media area, author row, title, collapsed
 * description, video progress and remix button). In portrait mode, full-bleed media and a
 * readability gradient are drawn first, and the header and content column are layered over them.
 * The caller owns every MutableState passed in (fullScreen, playing, showMenu, confirmDelete,
 * expanded, favoriteBusy, downloading, showDescription, followConfirmed). This code only sets
 * those flags or hands them to helpers such as togglePlayback, openFullscreen, toggleFavorite and
 * WorkDetailTopContent. The height of the enclosing box caps the feed layout's lower detail
 * column.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.NativeInlineVideoProgress
import com.altanex.comic.ui.components.NativeVideoPlayer
import com.altanex.comic.ui.components.NativeVideoPlaybackState
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Declared on BoxWithConstraintsScope so that maxHeight is readable here and matchParentSize is
 * available for the shade, since that scope is also a BoxScope.
 */
@Composable
internal fun BoxWithConstraintsScope.WorkDetailBoxContent(
    portrait: Boolean,
    playable: Boolean,
    asset: LocalAsset,
    autoplay: Boolean,
    active: Boolean,
    playback: NativeVideoPlaybackState,
    fullScreen: MutableState<Boolean>,
    communityHeader: Boolean,
    libraryDetail: Boolean,
    showBack: Boolean,
    workId: Int,
    playing: MutableState<Boolean>,
    onBack: () -> Unit,
    confirmDelete: MutableState<Boolean>,
    onShare: () -> Unit,
    showMenu: MutableState<Boolean>,
    onReport: () -> Unit,
    aspect: Float,
    modelNames: Map<String, String>,
    expanded: MutableState<Boolean>,
    onRecreate: () -> Unit,
    favoriteBusy: MutableState<Boolean>,
    favoriteScope: CoroutineScope,
    server: ServerSession,
    workspace: LocalWorkspace,
    onToast: (String) -> Unit,
    downloading: MutableState<Boolean>,
    onPublish: (Int) -> Unit,
    onComments: () -> Unit,
    showDescription: MutableState<Boolean>,
    canRemix: Boolean,
    session: VirtualSession,
    onAuthor: (String) -> Unit,
    followConfirmed: MutableState<Boolean>,
) {
    // The outer box height is captured once under its own name, so the feed column's cap below is
    // measured against the whole detail box rather than any nested constraint scope.
    val detailHeight = maxHeight
    val edge = 12.dp
    val gap = 10.dp
    if (portrait) {
        // The inline player is used only for a playable video that is not in fullscreen, and only
        // when autoplay is off or the page is active. For example, with autoplay on and active
        // false, the still preview is shown instead, so inactive autoplay pages never mount a
        // player.
        if (playable && asset.video && !fullScreen.value && (!autoplay || active)) {
            NativeVideoPlayer(
                asset,
                Modifier.fillMaxSize(),
                playback = playback,
                active = active,
                showControls = false,
                pauseOnTap = !autoplay,
                autoplay = autoplay
            )
            // Drawn after the player so it covers it while autoplay waits for its first frame. It
            // disappears once a frame has rendered or playback has failed.
            if (autoplay && !playback.firstFrameRendered && !playback.failed) {
                AssetPreview(asset, Modifier.fillMaxSize())
            }
        } else {
            AssetPreview(asset, Modifier.fillMaxSize())
        }
        // matchParentSize keeps the shade from affecting the box's measured size. The shade
        // darkens the top 16% and ramps from 54% down to 0.9 alpha at the bottom, so the header
        // and the lower text stay readable over bright media.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    brush = Brush.verticalGradient(
                        0f to Color.Black.copy(alpha = 0.42f),
                        0.16f to Color.Transparent,
                        0.54f to Color.Transparent,
                        0.76f to Color.Black.copy(alpha = 0.48f),
                        1f to Color.Black.copy(alpha = 0.9f)
                    )
                )
                .testTag("portrait-readability-shade")
        )
    }
    // Emitted after the portrait background layers, so the header and details sit on top of the
    // media and shade.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(
                    when {
                        // The first matching flag wins. With libraryDetail and showBack both true,
                        // the header is 44dp, not 56dp. Only the community header gets the extra
                        // 7dp bottom padding.
                        communityHeader -> 58.dp
                        libraryDetail -> 44.dp
                        showBack -> 56.dp
                        else -> 42.dp
                    }
                )
                .padding(
                    start = edge,
                    top = 0.dp,
                    end = edge,
                    bottom = if (communityHeader) 7.dp else 0.dp
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (showBack) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
                }
            }
            // The weighted spacer pushes every following action to the end of the header row.
            Spacer(Modifier.weight(1f))
            // Library detail shows delete and share. Otherwise, a "more" menu appears only for
            // works that are not the user's own, so the user's own works outside the library get
            // no header action.
            if (libraryDetail) {
                // Tapping delete only raises confirmDelete. Any confirmation and the deletion
                // itself are left to whoever observes that flag.
                CreationResultCircleAction(
                    "\u5220\u9664\u4f5c\u54c1",
                    socialDeleteIcon,
                    iconSize = 20.dp,
                    onClick = { confirmDelete.value = true }
                )
                Spacer(Modifier.width(10.dp))
                SocialRoundAction(
                    icon = socialShareIcon,
                    label = "\u5206\u4eab",
                    onClick = onShare
                )
            } else if (!asset.mine) {
                // The Box wraps the button so the popup below is positioned relative to the
                // button's bounds.
                Box {
                    SocialRoundAction(
                        icon = Icons.Outlined.MoreHoriz,
                        label = "\u66f4\u591a",
                        onClick = { showMenu.value = true }
                    )
                    if (showMenu.value) {
                        val density = LocalDensity.current
                        // Popup offsets are IntOffset pixels, so the 44dp drop is converted
                        // through the current density. On a 3.0 density, for example, this gives
                        // 132px below the button's top end.
                        val offset = IntOffset(0, with(density) { 44.dp.roundToPx() })
                        // Because the popup is focusable, a tap outside or the back key triggers
                        // onDismissRequest, which clears showMenu and removes the popup.
                        Popup(
                            alignment = Alignment.TopEnd,
                            offset = offset,
                            onDismissRequest = { showMenu.value = false },
                            properties = PopupProperties(focusable = true)
                        ) {
                            ReportMenuContent(showMenu, onReport)()
                        }
                    }
                }
            }
        }
        if (libraryDetail) {
            // weight(1f) makes this scrolling column fill only the space left after the header and
            // the action row at the end, so those actions stay pinned rather than scrolling away.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .testTag("library-detail-content-$workId")
            ) {
                BoxWithConstraints(
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            top = if (aspect < 0.75f) {
                                7.dp
                            } else {
                                37.dp
                            }
                        ),
                    contentAlignment = Alignment.TopCenter
                ) {
                    WorkDetailMediaContent(
                        aspect = aspect,
                        workId = workId,
                        asset = asset,
                        playing = playing,
                        playback = playback,
                        playable = playable,
                        fullscreen = fullScreen,
                        active = active
                    )
                }
                Spacer(Modifier.height(20.dp))
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = edge)
                        .testTag("library-description-$workId"),
                    verticalArrangement = Arrangement.spacedBy(gap)
                ) {
                    // A null or blank description falls back to the prompt for generated works and
                    // to an empty string otherwise. A blank description on a generated work with
                    // prompt "cat" therefore shows "cat".
                    val description = asset.description.takeUnless {
                        it.isNullOrBlank()
                    } ?: if (asset.generated) asset.prompt else ""
                    // Generated works use the expandable creation-result block, whose expanded
                    // state lives in the caller's MutableState and survives recomposition.
                    if (asset.generated) {
                        CreationResultDescription(
                            prompt = description,
                            isVideo = asset.video,
                            summary = generationSummary(asset.parameters, modelNames),
                            expanded = expanded.value,
                            onExpandedChange = { value: Boolean ->
                                expanded.value = value
                            },
                            style = runCatching {
                                // Any exception thrown while parsing the parameters, such as from
                                // malformed JSON, falls back to an empty style. optString also
                                // yields an empty string when the key is missing.
                                JSONObject(asset.parameters).optString("style")
                            }.getOrDefault(""),
                            onEdit = onRecreate
                        )
                    } else {
                        // Works that were not generated show the title, description and parameter
                        // summary as plain text, each only when its source string is non-blank.
                        if (!asset.title.isNullOrBlank()) {
                            Text(
                                asset.title,
                                color = paperWhite,
                                fontSize = 16.sp
                            )
                        }
                        if (!description.isNullOrBlank()) {
                            Text(
                                description,
                                color = paperWhite,
                                fontSize = 13.sp,
                                lineHeight = 20.sp
                            )
                        }
                        if (!asset.parameters.isNullOrBlank()) {
                            Text(
                                generationSummary(asset.parameters, modelNames),
                                color = mutedWhite,
                                fontSize = 13.sp
                            )
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
            // This row sits outside the scrolling column, so favorite, download, recreate and
            // publish stay visible at the bottom of the library layout.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(edge)
                    .testTag("library-detail-actions"),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label and active highlight both follow asset.favorite. toggleFavorite gets
                // the busy flag and coroutine scope so that it can run the change asynchronously
                // and report through onToast.
                SocialRoundAction(
                    icon = socialStarIcon,
                    label = if (asset.favorite) "\u53d6\u6d88\u6536\u85cf" else "\u6536\u85cf",
                    selected = asset.favorite,
                    onClick = {
                        toggleFavorite(
                            asset,
                            favoriteScope,
                            favoriteBusy,
                            server,
                            workspace,
                            onToast
                        )
                    }
                )
                // Tapping download only raises the downloading flag for the caller to act on.
                SocialRoundAction(
                    icon = socialDownloadIcon,
                    label = "\u4e0b\u8f7d",
                    onClick = { downloading.value = true }
                )
                if (asset.generated) {
                    CreationResultCircleAction(
                        "\u518d\u6b21\u521b\u4f5c",
                        Icons.Outlined.Edit,
                        onClick = onRecreate
                    )
                }
                // Publish takes all the width the round buttons leave over and reports this work's
                // id.
                ProActionButton(
                    "\u53d1\u5e03\u4f5c\u54c1",
                    { onPublish(workId) },
                    Modifier
                        .weight(1f)
                        .height(40.dp),
                    icon = socialSendIcon
                )
            }
        } else {
            val density = LocalDensity.current
            // Top edge of the media area in root coordinates, reset when the work changes.
            val mediaTop = remember(workId) { mutableStateOf(0.dp) }
            // The status bar's top inset is computed here and passed down, so the top content can
            // avoid drawing under the status bar.
            val statusInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
            BoxWithConstraints(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .onGloballyPositioned { coordinates: LayoutCoordinates ->
                        mediaTop.value = with(density) { coordinates.positionInRoot().y.toDp() }
                    }
                    .testTag("work-detail-media-$workId")
                    .then(
                        if (!autoplay) {
                            Modifier.clickable {
                                if (asset.video) {
                                    togglePlayback(playback, playing)
                                } else {
                                    openFullscreen(
                                        asset,
                                        playback,
                                        playable,
                                        playing,
                                        fullScreen
                                    )
                                }
                            }
                        } else {
                            Modifier
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                WorkDetailTopContent(
                    portrait = portrait,
                    workId = workId,
                    asset = asset,
                    autoplay = autoplay,
                    playback = playback,
                    playing = playing,
                    statusInset = statusInset,
                    playable = playable,
                    active = active,
                    fullScreen = fullScreen,
                    mediaTop = mediaTop,
                    workspace = workspace,
                    onComments = onComments,
                    favoriteBusy = favoriteBusy,
                    favoriteScope = favoriteScope,
                    server = server,
                    onToast = onToast,
                    onShare = onShare
                )
            }
            // Landscape layouts add a centered button under the media that opens fullscreen for
            // both videos and images.
            if (!portrait) {
                TextButton(
                    onClick = {
                        openFullscreen(
                            asset,
                            playback,
                            playable,
                            playing,
                            fullScreen
                        )
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                ) {
                    WorkDetailActionLabel(asset)
                }
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = detailHeight * 0.44f)
                    .verticalScroll(rememberScrollState())
                    .padding(edge),
                verticalArrangement = Arrangement.spacedBy(gap)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The box is 6dp taller than the 34dp avatar, leaving room for the follow
                    // badge at its bottom center.
                    Box(Modifier.size(34.dp, 40.dp)) {
                        SocialAvatar(
                            asset.author,
                            Modifier.size(34.dp).clickable {
                                onAuthor(
                                    if (asset.mine) {
                                        session.nickname
                                    } else {
                                        asset.author
                                    }
                                )
                            },
                            asset.id in 1..4 && !asset.mine
                        )
                        // The badge shows on others' works when their author is not yet followed,
                        // and it stays in its confirmed state right after a follow in this view.
                        // Without followConfirmed, the badge would vanish as soon as follow()
                        // added the author.
                        if (!asset.mine && (followConfirmed.value || !workspace.followedAuthors.contains(asset.author))) {
                            WorkFollowBadge(
                                Modifier.align(Alignment.BottomCenter),
                                followed = followConfirmed.value,
                                onClick = {
                                    workspace.follow(asset.author)
                                    followConfirmed.value = true
                                }
                            )
                        }
                    }
                    // Uses the same own-work choice as the avatar tap, so the displayed name and
                    // the reported name always match.
                    val authorName = if (asset.mine) {
                        session.nickname
                    } else {
                        asset.author
                    }
                    Text(
                        authorName,
                        Modifier
                            .weight(1f)
                            .clickable {
                                onAuthor(
                                    if (asset.mine) {
                                        session.nickname
                                    } else {
                                        asset.author
                                    }
                                )
                            },
                        color = paperWhite,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 19.5.sp
                    )
                }
                // Tapping the title opens the full description through the caller's
                // showDescription flag, just as tapping the collapsed description does.
                if (!asset.title.isNullOrBlank()) {
                    Text(
                        asset.title,
                        Modifier.clickable {
                            showDescription.value = true
                        },
                        color = paperWhite,
                        fontSize = 13.sp,
                        fontWeight = FontWeight(350),
                        lineHeight = 19.5.sp
                    )
                }
                // Uses the same fallback as the library layout: the prompt for generated works
                // when the description is null or blank.
                val description2 = asset.description.takeUnless {
                    it.isNullOrBlank()
                } ?: if (asset.generated) asset.prompt else ""
                if (!description2.isNullOrBlank()) {
                    // Generated works get a heading line before their collapsed description. If
                    // the text is empty, neither the heading nor the description is shown.
                    if (asset.generated) {
                        Text(
                            "\u521b\u4f5c\u8fc7\u7a0b\uff1a",
                            color = paperWhite,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 21.sp
                        )
                    }
                    WorkCollapsedDescription(
                        description2,
                        { showDescription.value = true }
                    )
                }
                // Generated works show a source label, and which of the two texts appears depends
                // on whether taskId is non-blank.
                if (asset.generated) {
                    Text(
                        if (!asset.taskId.isNullOrBlank()) {
                            "\u865a\u62dfAI\u793a\u4f8b"
                        } else {
                            "AI\u751f\u6210"
                        },
                        color = paperWhite,
                        fontSize = 12.sp
                    )
                }
                if (asset.video) {
                    // A fixed 18dp row gives the inline progress bar a stable height, so the
                    // column does not shift while playback state changes.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(18.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        NativeInlineVideoProgress(
                            playback,
                            Modifier.testTag("work-video-progress")
                        )
                    }
                }
                // The remix button appears only when the caller allows it and reuses the recreate
                // callback.
                if (canRemix) {
                    ProActionButton(
                        "\u521b\u4f5c\u540c\u6b3e",
                        onRecreate,
                        Modifier
                            .heightIn(min = 40.dp)
                            .testTag("work-remix-button")
                    )
                }
            }
        }
    }
}
