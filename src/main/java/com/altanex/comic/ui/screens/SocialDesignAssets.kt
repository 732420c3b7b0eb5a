/*
 * Supplies the shared visuals for the social screens: images cut from an atlas by key, round
 * author avatars with a placeholder fallback, an empty-state block, and a set of white 24-dp line
 * icons drawn from vector paths. SocialAtlasImage is the only route to atlas art, and SocialAvatar
 * and SocialEmptyState both draw through it. Each icon is a lazy top-level value, built once on
 * first read and then returned as the same instance. socialOutlineIcon swaps recognised Material
 * icons for these drawings, and socialActionIcon relies on that shared identity to choose a filled
 * variant when an action is selected.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.components.VideoPlayBadge
import com.altanex.comic.ui.theme.DimWhite
import com.altanex.comic.ui.theme.InkElevated

/**
 * Fully opaque sheet colour, since the alpha byte is FF.
 */
internal val SocialSheetColor = Color(0xFF1D1D28)

/**
 * Draws one atlas region chosen by key and scaled with Crop, so it fills whatever bounds the
 * caller's modifier sets and trims the overflow; the caller must supply the size.
 */
@Composable
internal fun SocialAtlasImage(
    key: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null
) {
    val context = LocalContext.current
    // The crop is keyed only on key, so it runs again only when a different key arrives, not on
    // every recomposition.
    val bitmap = remember(key) { SocialAtlas.crop(context, key) }
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Crop
    )
}

/**
 * With useAtlas false, or for an author that has no entry in the table, this draws the placeholder
 * instead of atlas art.
 */
@Composable
internal fun SocialAvatar(author: String, modifier: Modifier = Modifier, useAtlas: Boolean = false) {
    // Maps a fixed set of author names to atlas keys, which mix avatar_n and comment_n regions,
    // and any other name yields null.
    val atlasKey = if (!useAtlas) null else when (author) { "丸子" -> "avatar_0"; "关关" -> "avatar_3"; "小子" -> "comment_2"; "林一" -> "avatar_1"; "小丸子" -> "comment_0"; "林一然" -> "comment_3"; "我爱动漫" -> "avatar_2"; "是大大啊" -> "comment_1"; else -> null }
    if (atlasKey == null) {
        // Placeholder avatar: the caller's modifier is clipped to a circle over the InkElevated
        // background, with a gray person glyph centred inside it.
        BoxWithConstraints(
            modifier = modifier.clip(CircleShape).background(InkElevated),
            contentAlignment = Alignment.Center
        ) {
            // The glyph stays at 40 dp whatever size the caller's modifier gives the circle.
            Icon(Icons.Rounded.Person, contentDescription = null, tint = Color.Gray, modifier = Modifier.size(40.dp))
        }
    } else {
        // Clipping to a circle here matches the placeholder's shape, and the description is built
        // from the author's name for accessibility.
        SocialAtlasImage(atlasKey, modifier.clip(CircleShape), "${author}的头像")
    }
}

/**
 * Centres an atlas illustration above a line of text, and it has two text styles chosen by
 * emphasized.
 */
@Composable
internal fun SocialEmptyState(
    modifier: Modifier = Modifier,
    text: String = "暂无数据",
    imageKey: String = "empty",
    emphasized: Boolean = false
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only the empty_notice art is drawn shorter, at 100 dp; every other key gets 130 dp, and
        // the width is fixed at 195 dp in both cases.
        val imageHeight = if (imageKey == "empty_notice") 100.dp else 130.dp
        SocialAtlasImage(
            key = imageKey,
            modifier = Modifier
                .width(195.dp)
                .height(imageHeight)
        )
        Spacer(modifier = Modifier.height(7.dp))
        // Emphasized text uses a fixed dark colour at 14 sp with a 21 sp line height, while the
        // default uses DimWhite at half alpha and the Text defaults.
        if (emphasized) {
            Text(
                text = text,
                color = Color(0xFF373743),
                fontWeight = FontWeight.Medium,
                fontSize = 14.sp,
                lineHeight = 21.sp
            )
        } else {
            Text(text, color = DimWhite.copy(0.5f))
        }
    }
}

/**
 * Thin wrapper that forwards only the modifier to VideoPlayBadge.
 */
@Composable
internal fun CommunityVideoBadge(modifier: Modifier = Modifier) {
    VideoPlayBadge(modifier = modifier)
}

/**
 * Stroked at 1.65 with round caps and joins on a 24 by 24 viewport, and it has no fill, like most
 * icons below.
 */
val SocialLandscapeIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "横屏",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply {
            // Rounded rectangle from (1,3) to (13,21), with each corner bent by a quadratic of
            // about 1.5 units.
            moveTo(2.5f, 3f); horizontalLineTo(12f); quadTo(13f, 3f, 13f, 4.5f)
            verticalLineTo(19.5f); quadTo(13f, 21f, 11.5f, 21f); horizontalLineTo(2.5f)
            quadTo(1f, 21f, 1f, 19.5f); verticalLineTo(4.5f); quadTo(1f, 3f, 2.5f, 3f); close()
            // Short bar near the bottom of the left rectangle.
            moveTo(5.8f, 17.5f); horizontalLineTo(8.2f)
            // Open second rectangle on the right, from x 16.5 to 22.5 and y 10.8 to 21; its left
            // side is left undrawn.
            moveTo(16.5f, 10.8f); horizontalLineTo(21f); quadTo(22.5f, 10.8f, 22.5f, 12.3f)
            verticalLineTo(19.5f); quadTo(22.5f, 21f, 21f, 21f); horizontalLineTo(16.5f)
            // Curved stroke from the top right, ending in a small chevron arrowhead near (21.8,
            // 7.8).
            moveTo(16.5f, 3f); quadTo(21f, 3f, 21.8f, 7.3f)
            moveTo(20.2f, 6.4f); lineTo(21.8f, 7.8f); lineTo(23.2f, 6.2f)
        }.nodes,
        fill = null,
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.65f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).build()
}

/**
 * Closed outline of an arrow pointing right.
 */
val SocialShareIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "分享",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply {
            // Arrowhead tip at (22, 10.5), with its lower barb at (14, 17).
            moveTo(14f, 3.5f)
            lineTo(22f, 10.5f)
            lineTo(14f, 17f)
            lineTo(14f, 12.5f)
            // Two cubics form the tail: one sweeps down to (2, 20.5) and the other returns to the
            // upper barb at (14, 7.5) before close joins it to the start.
            curveTo(8f, 12.5f, 5f, 15f, 2f, 20.5f)
            curveTo(2f, 12f, 6f, 7.5f, 14f, 7.5f)
            close()
        }.nodes,
        fill = null,
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.7f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).build()
}

/**
 * Downward arrow at x 5, with its head at the bottom, beside three equal lines at y 5, 12 and 19.
 */
val SocialSortIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "按时间分组",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply { moveTo(5f,3f);lineTo(5f,21f);moveTo(2f,18f);lineTo(5f,21f);lineTo(8f,18f);moveTo(11f,5f);lineTo(22f,5f);moveTo(11f,12f);lineTo(22f,12f);moveTo(11f,19f);lineTo(22f,19f) }.nodes,
        fill = null, stroke = SolidColor(Color.White), strokeLineWidth = 1.7f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
    ).build()
}

/**
 * Same drawing as SocialSortIcon, except that the arrow is drawn from bottom to top with its head
 * at y 3, so it points up.
 */
val SocialSortAscendingIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "按时间分组",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply { moveTo(5f,21f);lineTo(5f,3f);moveTo(2f,6f);lineTo(5f,3f);lineTo(8f,6f);moveTo(11f,5f);lineTo(22f,5f);moveTo(11f,12f);lineTo(22f,12f);moveTo(11f,19f);lineTo(22f,19f) }.nodes,
        fill = null, stroke = SolidColor(Color.White), strokeLineWidth = 1.7f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
    ).build()
}

/**
 * Outline only; SocialLikedIcon repeats this path exactly and adds a white fill.
 */
val SocialLikeIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "点赞",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply {
            // Thumb and palm outline built from lines and cubics, closed back at (4, 10).
            moveTo(4f, 10f); lineTo(8f, 10f); curveTo(10f, 7.5f, 10.4f, 3f, 12.2f, 2.8f)
            curveTo(15.8f, 2.2f, 15.7f, 6.5f, 14.5f, 10f); lineTo(20f, 10f)
            curveTo(22f, 10f, 22f, 11.7f, 21.5f, 13.4f); lineTo(19.5f, 20f)
            curveTo(19.2f, 21f, 18.5f, 21.5f, 17f, 21.5f); lineTo(4f, 21.5f)
            curveTo(2.8f, 21.5f, 2.5f, 21f, 2.5f, 20f); lineTo(2.5f, 12f)
            curveTo(2.5f, 10.5f, 3f, 10f, 4f, 10f); close()
        }.nodes,
        fill = null,
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).build()
}

/**
 * Filled twin of SocialLikeIcon, so swapping between them changes only the fill and leaves the
 * shape in place.
 */
val SocialLikedIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "已点赞",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply {
            moveTo(4f, 10f); lineTo(8f, 10f); curveTo(10f, 7.5f, 10.4f, 3f, 12.2f, 2.8f)
            curveTo(15.8f, 2.2f, 15.7f, 6.5f, 14.5f, 10f); lineTo(20f, 10f)
            curveTo(22f, 10f, 22f, 11.7f, 21.5f, 13.4f); lineTo(19.5f, 20f)
            curveTo(19.2f, 21f, 18.5f, 21.5f, 17f, 21.5f); lineTo(4f, 21.5f)
            curveTo(2.8f, 21.5f, 2.5f, 21f, 2.5f, 20f); lineTo(2.5f, 12f)
            curveTo(2.5f, 10.5f, 3f, 10f, 4f, 10f); close()
        }.nodes,
        fill = SolidColor(Color.White),
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).build()
}

/**
 * Speech bubble with a downward notch and one line of text.
 */
val SocialCommentIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "评论",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply {
            // Bubble body from (2.5, 3.5) to (21.5, 18.5), with cubic corners.
            moveTo(5f, 3.5f); lineTo(19f, 3.5f); curveTo(21f, 3.5f, 21.5f, 4.5f, 21.5f, 6f)
            lineTo(21.5f, 16f); curveTo(21.5f, 17.5f, 20.5f, 18.5f, 19f, 18.5f)
            // The notch dips to (12, 21.5) between x 8 and 16 on the bottom edge.
            lineTo(16f, 18.5f); lineTo(12f, 21.5f); lineTo(8f, 18.5f)
            lineTo(5f, 18.5f); curveTo(3f, 18.5f, 2.5f, 17.5f, 2.5f, 16f)
            lineTo(2.5f, 6f); curveTo(2.5f, 4.5f, 3f, 3.5f, 5f, 3.5f); close()
            // Open stroke in the middle, drawn separately after close.
            moveTo(9f, 11f); lineTo(15f, 11f)
        }.nodes,
        fill = null,
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).build()
}

/**
 * Both star values share one builder, so the outline and the filled star always have the same
 * geometry.
 */
val SocialStarIcon: ImageVector by lazy { socialStarIcon(filled = false) }

val SocialStarFilledIcon: ImageVector by lazy { socialStarIcon(filled = true) }

/**
 * filled switches both the icon name and the white fill, while the stroke stays the same in both.
 */
private fun socialStarIcon(filled: Boolean): ImageVector {
    return ImageVector.Builder(
        name = if (filled) "已收藏" else "收藏",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply {
            // Five-pointed star with cubics rounding each outer point, starting and ending at the
            // top (12, 1.8).
            moveTo(12f,1.8f);curveTo(12.6f,1.8f,13f,2.6f,13.3f,3.2f)
            lineTo(16f,8.1f);lineTo(21.5f,9f)
            curveTo(23.2f,9.2f,23f,10f,21.9f,11.1f)
            lineTo(18f,15f);lineTo(18.8f,20.7f)
            curveTo(19f,22f,18.4f,22.5f,17.2f,21.8f)
            lineTo(12f,19.1f);lineTo(6.8f,21.8f)
            curveTo(5.6f,22.5f,5f,22f,5.2f,20.7f)
            lineTo(6f,15f);lineTo(2.1f,11.1f)
            curveTo(1f,10f,0.8f,9.2f,2.5f,9f)
            lineTo(8f,8.1f);lineTo(10.7f,3.2f)
            curveTo(11f,2.6f,11.4f,1.8f,12f,1.8f);close()
        }.nodes,
        fill = if (filled) SolidColor(Color.White) else null,
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).build()
}

/**
 * Paper-plane outline plus a fold line.
 */
val SocialSendIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "发布",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply {
            // Closed body running from the left point (2.5, 11) to the nose at (22, 2.5) and the
            // tail at (18.5, 22).
            moveTo(2.5f, 11f); lineTo(22f, 2.5f); lineTo(18.5f, 22f)
            lineTo(11f, 16f); lineTo(7f, 19.5f); lineTo(7f, 13.5f); lineTo(2.5f, 11f); close()
            // Open fold stroke from the inner notch through the nose and back down to (11, 16).
            moveTo(7f, 13.5f); lineTo(22f, 2.5f); lineTo(11f, 16f)
        }.nodes,
        fill = null,
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.7f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).build()
}

/**
 * Drawn at 1.5, the thinnest stroke in this set.
 */
val SocialDeleteIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "删除",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply {
            // Lid line across the top, then a handle raised to y 2.5.
            moveTo(2.5f, 5f); lineTo(21.5f, 5f)
            moveTo(8f, 5f); lineTo(8f, 2.5f); lineTo(16f, 2.5f); lineTo(16f, 5f)
            // Bin body narrowing from x 5 to 19 at the top to 5.5 to 18.5 at the bottom, with
            // cubic bottom corners.
            moveTo(5f, 5f); lineTo(5.5f, 20.5f); curveTo(5.5f, 21.5f, 6.2f, 22f, 7f, 22f)
            lineTo(17f, 22f); curveTo(17.8f, 22f, 18.5f, 21.5f, 18.5f, 20.5f); lineTo(19f, 5f)
            // Three vertical slats at x 9, 12 and 15.
            moveTo(9f, 8.5f); lineTo(9f, 18.5f)
            moveTo(12f, 8.5f); lineTo(12f, 18.5f)
            moveTo(15f, 8.5f); lineTo(15f, 18.5f)
        }.nodes,
        fill = null,
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.5f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).build()
}

/**
 * Open strokes only, with no closed shapes.
 */
val SocialDownloadIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "下载",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply {
            // Shaft from y 3 to 16, with a chevron meeting its bottom end at (12, 16).
            moveTo(12f, 3f); lineTo(12f, 16f)
            moveTo(6f, 10f); lineTo(12f, 16f); lineTo(18f, 10f)
            // Tray: a U shape open at the top, spanning x 3 to 21.
            moveTo(3f, 16f); lineTo(3f, 21f); lineTo(21f, 21f); lineTo(21f, 16f)
        }.nodes,
        fill = null,
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).build()
}

/**
 * Uses two paths: stroked arcs first, then filled arrowheads with no stroke.
 */
val SocialRefreshIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "替换素材",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply {
            // Two opposing arcs; a control point at y -0.5 lies outside the viewport, but only the
            // curve is drawn. The second path places triangles at the arc ends, one around (20.5,
            // 14) pointing down and one around (3.5, 10) pointing up.
            moveTo(6f,4.8f); curveTo(13f,-0.5f,21.5f,5f,20.5f,14f)
            moveTo(18f,19.2f); curveTo(11f,24.5f,2.5f,19f,3.5f,10f)
        }.nodes,
        fill = null,
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.9f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).addPath(
        pathData = PathBuilder().apply { moveTo(17f,12f); lineTo(23f,12f); lineTo(20.5f,17f); close(); moveTo(1f,12f); lineTo(7f,12f); lineTo(3.5f,7f); close() }.nodes,
        fill = SolidColor(Color.White),
        stroke = null
    ).build()
}

/**
 * Two hooked strokes at width 2.4 with butt caps, the heaviest stroke here and the only icon with
 * flat ends.
 */
val SocialLinkIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "复制链接",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply {
            // Upper-right link: it starts at the centre, curves up along a rounded loop, and stops
            // open at (17.4, 13.4).
            moveTo(12f,14.2f); curveTo(9.5f,12f,9.7f,10.4f,11.5f,8.6f); lineTo(14.7f,5.3f); curveTo(16.4f,3.6f,18.6f,3.6f,20.2f,5.2f); curveTo(21.8f,6.8f,21.8f,9f,20.2f,10.6f); lineTo(17.4f,13.4f)
            // Lower-left link: the upper one mirrored through the centre, stopping open at (6.6,
            // 10.6).
            moveTo(12f,9.8f); curveTo(14.5f,12f,14.3f,13.6f,12.5f,15.4f); lineTo(9.3f,18.7f); curveTo(7.6f,20.4f,5.4f,20.4f,3.8f,18.8f); curveTo(2.2f,17.2f,2.2f,15f,3.8f,13.4f); lineTo(6.6f,10.6f)
        }.nodes,
        fill = null,
        stroke = SolidColor(Color.White),
        strokeLineWidth = 2.4f,
        strokeLineCap = StrokeCap.Butt,
        strokeLineJoin = StrokeJoin.Round
    ).build()
}

/**
 * Maps a Material icon to the matching drawing here by its short name, and returns any other icon
 * unchanged.
 */
internal fun socialOutlineIcon(icon: ImageVector): ImageVector {
    // Names are compared after the last dot, so "Filled.ThumbUp" gives "ThumbUp" and maps to
    // SocialLikeIcon; a name with no dot is compared whole. The icons here have names with no dot,
    // so they fall to else and come back unchanged.
    return when (icon.name.substringAfterLast('.')) {
        "ThumbUp" -> SocialLikeIcon
        "Chat" -> SocialCommentIcon
        "StarBorder", "StarOutline" -> SocialStarIcon
        "Send" -> SocialSendIcon
        "Download", "FileDownload" -> SocialDownloadIcon
        "DeleteOutline" -> SocialDeleteIcon
        "Refresh" -> SocialRefreshIcon
        "Link" -> SocialLinkIcon
        else -> icon
    }
}

/**
 * Gives the outline icon, or its filled twin when selected is true.
 */
internal fun socialActionIcon(icon: ImageVector, selected: Boolean): ImageVector {
    val outlined = socialOutlineIcon(icon)
    // When not selected, the result is exactly what socialOutlineIcon returns.
    if (!selected) return outlined

    // This match works because socialOutlineIcon returns the same lazily built instances held by
    // SocialLikeIcon and SocialStarIcon. Only like and star have selected forms, so a selected
    // comment icon, for example, stays outlined.
    return when (outlined) {
        SocialLikeIcon -> SocialLikedIcon
        SocialStarIcon -> SocialStarFilledIcon
        else -> outlined
    }
}
