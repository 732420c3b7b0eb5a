/*
 * Draws labels and avatars for the membership screen. MembershipLabel swaps five known label
 * strings for drawable artwork sized from the font size and colored by a tint or a brush, and it
 * draws any other label as bold text. MembershipAccountAvatar uses membershipAvatarMediaId and the
 * sign-in state to pick a cloud, local or default avatar, each clipped to a circle.
 */
package com.altanex.comic.ui.screens

import android.content.ContentResolver
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import com.altanex.comic.R
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.DesignSample

@Composable
fun MembershipLabel(
    label: String,
    color: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    brush: Brush? = null,
) {
    // Only these five exact strings have artwork. Any other label, including an empty one, maps to
    // null and is drawn as text.
    val resource = when (label) {
        "权益" -> R.drawable.lanhu_membership_label_rights
        "开通会员" -> R.drawable.lanhu_membership_label_open
        "普通用户" -> R.drawable.lanhu_membership_label_free
        "铂金会员" -> R.drawable.lanhu_membership_label_platinum
        "黄金会员" -> R.drawable.lanhu_membership_label_gold
        else -> null
    }
    if (resource == null) {
        // The line height is 1.35 times the font size, so 20.sp gives 27.sp.
        Text(
            text = label,
            modifier = modifier,
            color = color,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            lineHeight = fontSize * 1.35f,
        )
        return
    }
    // The size scales with fontSize. At 23.sp the image is 85 by 30 sp converted to dp, or 43 by
    // 30 for the first label, and at 46.sp both dimensions double.
    val density = LocalDensity.current
    val labelRatio = if (label == "权益") 43f else 85f
    val labelWidth = with(density) { (fontSize * labelRatio / 23f).toDp() }
    val labelHeight = with(density) { (fontSize * 30f / 23f).toDp() }
    // The image has no content description, so the semantics text keeps the label readable to
    // accessibility services and text-based test lookups. The color is used as a tint only when
    // brush is null and is ignored otherwise.
    Image(
        painter = painterResource(resource),
        contentDescription = null,
        modifier = modifier
            .size(labelWidth, labelHeight)
            .semantics { text = AnnotatedString(label) }
            .then(
                if (brush == null) Modifier
                else Modifier
                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                    .drawWithContent {
                        // The offscreen layer makes SrcIn blend only against the image's own
                        // pixels, so the brush shows where the artwork is opaque instead of
                        // filling the whole rect.
                        drawContent()
                        drawRect(brush = brush, blendMode = BlendMode.SrcIn)
                    },
            ),
        contentScale = ContentScale.Fit,
        colorFilter = if (brush == null) ColorFilter.tint(color) else null,
    )
}

/**
 * The path is rebuilt only when the cached draw inputs change. A dark base and then a faint
 * dark-to-transparent-to-light vertical gradient are both clipped to the rounded rect.
 */
internal fun Modifier.membershipGlassBackground(radius: Dp): Modifier = drawWithCache {
    val path = Path().apply { addRoundRect(RoundRect(Rect(Offset.Zero, size), CornerRadius(radius.toPx()))) }
    onDrawBehind {
        clipPath(path) {
            drawRect(Color(0xFF22222E))
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(Color.Black.copy(alpha = .16f), Color.Transparent, Color.White.copy(alpha = .04f)),
                ),
            )
        }
    }
}

/**
 * Returns the last path segment only when the whole value matches, with exactly 36 hex digits or
 * hyphens at the end. A trailing slash, a query or a host prefix gives null.
 */
internal fun membershipAvatarMediaId(value: String): String? {
    return value.takeIf {
        Regex("^/api/client/media/[a-fA-F0-9-]{36}$").matches(it)
    }?.substringAfterLast('/')
}

@Composable
internal fun MembershipAccountAvatar(
    value: String,
    signedIn: Boolean,
    modifier: Modifier = Modifier,
) {
    // A cloud id applies only when signed in and a local URI only when signed out, so the two
    // never both hold.
    val cloudMediaId = membershipAvatarMediaId(value).takeIf { signedIn }
    // A parse failure counts as not local. Only the content, file and android.resource schemes are
    // accepted.
    val isLocal = !signedIn && runCatching {
        Uri.parse(value).scheme in listOf(ContentResolver.SCHEME_CONTENT, ContentResolver.SCHEME_FILE, "android.resource")
    }.getOrDefault(false)
    // Cloud is checked first, then local. Anything else, such as a signed-in user with a content
    // URI, gets the default sample.
    when {
        cloudMediaId != null -> ServerMediaPreview(cloudMediaId, false, modifier.clip(CircleShape).testTag("membership-avatar-cloud"))
        isLocal -> AssetPreview(LocalAsset(-1, value, "会员头像"), modifier.clip(CircleShape).testTag("membership-avatar-local"))
        else -> DesignSample("membership_avatar", modifier.clip(CircleShape).testTag("membership-avatar-default"))
    }
}
