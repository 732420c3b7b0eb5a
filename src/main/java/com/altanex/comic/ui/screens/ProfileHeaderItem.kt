/*
 * Renders the top item of a profile list. It shows a full-width backdrop with an avatar, name,
 * membership badge, account ID line and bio, all stacked over a darkening gradient. A settings
 * button is pinned to the top-right corner, and a membership banner sits underneath. Each piece
 * picks its source the same way: server profile JSON when the server is enabled, otherwise the
 * local virtual session, with a design sample or default avatar for the empty case. All state
 * comes in through the constructor, so the item only draws it and forwards taps to the supplied
 * callbacks.
 */
package com.altanex.comic.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.MembershipCatalog
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.DesignSample
import com.altanex.comic.ui.theme.inkBlack
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.inkSurface
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/**
 * Every field is read-only, so the header shows new account or session values only when a new
 * instance is built with them.
 */
internal class ProfileHeaderItem(
    private val isLoggedIn: Boolean,
    private val displayName: String,
    private val accountId: String,
    private val isPro: Boolean,
    private val membershipTier: String,
    private val virtualSession: VirtualSession,
    private val server: ServerSession,
    private val topSafeArea: WindowInsets,
    private val context: Context,
    private val onLogin: () -> Unit,
    private val onProfile: () -> Unit,
    private val onSettings: () -> Unit,
    private val onMembership: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column {
            Box(Modifier.fillMaxWidth()) {
                // Server-hosted media is addressed by the last path segment of its URL.
                val profileBackgroundUrl = server.profile?.optString("background_url").orEmpty()
                // Server media is shown only when the server is enabled and the URL has the client
                // media prefix. For example, "/api/client/media/abc123" yields the id "abc123". A
                // server-mode background with any other URL also fails the next branch, which
                // needs the server disabled, so it lands on the design sample.
                if (server.enabled && profileBackgroundUrl.startsWith("/api/client/media/")) {
                    ServerMediaPreview(
                        profileBackgroundUrl.substringAfterLast('/'),
                        false,
                        Modifier.matchParentSize(),
                    )
                } else if (!server.enabled && virtualSession.background.isNotBlank()) {
                    // The local background path is wrapped in a LocalAsset with id -1 so the
                    // shared preview component can render a bare URL.
                    AssetPreview(
                        asset = LocalAsset(
                            id = -1,
                            uri = virtualSession.background,
                            title = "个人主页背景",
                        ),
                        modifier = Modifier.matchParentSize(),
                    )
                } else {
                    // matchParentSize keeps every background variant from enlarging the Box, so
                    // the header's height always comes from the text column below.
                    DesignSample("profile_background", Modifier.matchParentSize())
                }
                // This column decides the header's height. Its gradient runs from 12% to 38% to
                // fully opaque ink black, so the bottom edge blends into what follows. Background
                // is applied before windowInsetsPadding, so the gradient reaches under the status
                // bar while the content is pushed below it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                0f to inkBlack.copy(alpha = 0.12f),
                                0.42f to inkBlack.copy(alpha = 0.38f),
                                1f to inkBlack,
                            )
                        )
                        .windowInsetsPadding(topSafeArea)
                        .padding(horizontal = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(24.5.dp))
                    // Tapping the 80 dp circular avatar opens the profile when logged in and the
                    // login flow otherwise. The display name below uses the same rule.
                    Box(
                        Modifier
                            .size(80.dp)
                            .background(inkSurface, CircleShape)
                            .border(0.5.dp, inkLine, CircleShape)
                            .clickable {
                                if (isLoggedIn) onProfile() else onLogin()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // In server mode the avatar depends only on the profile's avatar_url, not
                        // on isLoggedIn. A null profile, a missing key or a URL without the media
                        // prefix gives the default avatar.
                        if (server.enabled) {
                            val avatarUrl = server.profile?.optString("avatar_url").orEmpty()
                            if (avatarUrl.startsWith("/api/client/media/")) {
                                ServerMediaPreview(
                                    avatarUrl.substringAfterLast('/'),
                                    false,
                                    Modifier
                                        .fillMaxSize()
                                        .clip(CircleShape),
                                )
                            } else {
                                DefaultProfileAvatar(Modifier.fillMaxSize())
                            }
                        } else if (isLoggedIn && virtualSession.avatar.isNotBlank()) {
                            // Locally, a custom avatar needs both a login and a non-blank avatar
                            // path. It is wrapped the same way as the local background and clipped
                            // to the circle.
                            AssetPreview(
                                asset = LocalAsset(-1, virtualSession.avatar, "头像"),
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(CircleShape),
                            )
                        } else {
                            DefaultProfileAvatar(Modifier.fillMaxSize())
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // Logged-out users see a login or register prompt in place of the name.
                    val accountName = if (isLoggedIn) displayName else "登录 / 注册"
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight with fill = false lets a long name shrink and ellipsize while
                        // leaving room for the badge. A short name does not stretch, so spacedBy
                        // can center the name and badge as a pair.
                        Text(
                            text = accountName,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .testTag("profile-display-name")
                                .clickable { if (isLoggedIn) onProfile() else onLogin() },
                            color = paperWhite,
                            fontSize = 21.sp,
                            lineHeight = 31.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The tier is normalized before comparing, so any input that normalizes to
                        // the platinum label gets its own color. Every other tier gets the
                        // remaining one.
                        val tierColor = when {
                            !isPro -> Color(0xFFC4C4CA)
                            MembershipCatalog.normalize(membershipTier) == "铂金会员" -> Color(0xFFD1B4FF)
                            else -> Color(0xFFE4C47E)
                        }
                        // The badge needs both a login and Pro status. It shows the normalized
                        // tier name in an outlined pill tinted with tierColor.
                        if (isLoggedIn && isPro) {
                            Text(
                                text = MembershipCatalog.normalize(membershipTier),
                                modifier = Modifier
                                    .testTag("profile-membership-badge")
                                    .border(0.5.dp, tierColor, RoundedCornerShape(20.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                color = tierColor,
                                fontSize = 10.sp,
                                lineHeight = 12.sp,
                            )
                        }
                    }
                    // When logged in, the line shows the ID followed by a copy hint, and the whole
                    // line is the tap target. The click is disabled when logged out, so the prompt
                    // text does nothing.
                    val accountText = if (isLoggedIn) "ID：$accountId  复制" else "登录后管理作品与资产"
                    Text(
                        text = accountText,
                        modifier = Modifier
                            .clickable(enabled = isLoggedIn) {
                                // Copies the raw accountId, not the displayed line, to the system
                                // clipboard, then confirms with a short toast. It uses the
                                // constructor's context, which must still be usable when the tap
                                // happens.
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.setPrimaryClip(ClipData.newPlainText("账号 ID", accountId))
                                Toast.makeText(context, "已复制账号 ID", Toast.LENGTH_SHORT).show()
                            }
                            .padding(top = 2.dp),
                        color = mutedWhite,
                        fontSize = 11.sp,
                        lineHeight = 16.5.sp,
                    )
                    // The bio follows the same server or local split. With the server on, a null
                    // profile or missing key gives an empty string, because optString returns an
                    // empty string for absent keys and orEmpty covers the null profile.
                    val profileBio = if (server.enabled) server.profile?.optString("bio").orEmpty() else virtualSession.bio
                    // A blank bio shows a placeholder in the muted color. A real bio is shown in
                    // full white, with no line limit.
                    Text(
                        text = profileBio.ifBlank { "暂无简介" },
                        modifier = Modifier.padding(top = 4.5.dp),
                        color = if (profileBio.isBlank()) mutedWhite else paperWhite,
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                    )
                }
                // Declared after the column in the same Box, so it draws on top of the gradient.
                // The same top inset keeps it below the status bar.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .windowInsetsPadding(topSafeArea),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Padding comes before size, so the 40 dp circle sits 12 dp in from the right
                    // edge. The faint gradient fill and three-stop gradient border are then drawn
                    // within that circle. The icon passes a null description because the semantics
                    // modifier already labels the button.
                    IconButton(
                        onClick = onSettings,
                        modifier = Modifier
                            .padding(end = 12.dp)
                            .size(40.dp)
                            .testTag("profile-settings")
                            .semantics { contentDescription = "设置" }
                            .background(
                                brush = Brush.linearGradient(
                                    listOf(
                                        Color.White.copy(alpha = 0.08f),
                                        Color.Transparent,
                                    )
                                ),
                                shape = CircleShape,
                            )
                            .border(
                                width = 0.5.dp,
                                brush = Brush.linearGradient(
                                    listOf(
                                        Color.White.copy(alpha = 0.45f),
                                        Color.Transparent,
                                        Color.White.copy(alpha = 0.15f),
                                    )
                                ),
                                shape = CircleShape,
                            ),
                    ) { Icon(Icons.Outlined.Settings, null, Modifier.size(18.dp)) }
                }
            }
            Spacer(Modifier.height(9.5.dp))
            // The banner sits below the header Box, outside the gradient. Its expiry text is taken
            // from the server profile, which may be null when the server is off or nothing has
            // loaded.
            ProfileMembershipBanner(
                isPro = isPro,
                tier = membershipTier,
                expiryText = membershipExpiryText(server.profile),
                onClick = onMembership,
            )
        }
    }
}
