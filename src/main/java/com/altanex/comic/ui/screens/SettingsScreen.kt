/*
 * Builds the profile settings screen as a scrolling list of rows. Profile fields come from the
 * server session's profile JSON when that session is enabled. Otherwise they come from the local
 * virtual session if DeveloperAccess is enabled, and are blank if not. The push switch goes
 * through updatePush, which stores a virtual setting, enables InboxNotifications directly, asks
 * once for the notification permission, or opens the system settings. The permission callback
 * enables notifications only if the session that asked is still the current one. Two saveable
 * flags open the logout and cancel-account dialogs and blur the list behind them.
 */
package com.altanex.comic.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color.Companion.White
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.DeveloperAccess
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.notifications.InboxNotifications
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.theme.dimWhite
import com.altanex.comic.ui.theme.paperWhite

/**
 * Name of the private SharedPreferences file that remembers whether the notification permission
 * prompt has already been launched.
 */
private const val NOTIFICATION_PROMPT_PREFERENCES = "notification-permission"

/**
 * Set to true just before the first permission launch. After that, a toggle only prompts again if
 * the system reports that a rationale should be shown.
 */
private const val NOTIFICATION_PROMPT_REQUESTED = "requested"

/**
 * The loggedIn parameter controls the nickname chevron and the logout and cancel rows, while the
 * push switch follows session.loggedIn. A null onEdit or onPolicy falls back to onAccount or
 * onPolicies, and the route is dropped.
 */
@Composable
fun SettingsScreen(loggedIn: Boolean, onBack: () -> Unit, onLogout: () -> Unit, onAccount: () -> Unit, onPrivacy: () -> Unit, onPolicies: () -> Unit, onFeedback: () -> Unit, onCancelAccount: () -> Unit = onAccount, onPolicy: ((String) -> Unit)? = null, onEdit: ((String) -> Unit)? = null, onHelp: () -> Unit = {}) {
    val context = LocalContext.current
    val virtual = VirtualSession.get(context)
    val session = ServerSession.get(context)
    // Each field uses the same source order: the server profile when session.enabled, else empty
    // unless DeveloperAccess.enabled, else the virtual session value. A missing profile gives ""
    // through orEmpty.
    val nickname = if (session.enabled) session.profile?.optString("nickname").orEmpty() else if (!DeveloperAccess.enabled) "" else virtual.nickname
    val bio = if (session.enabled) session.profile?.optString("bio").orEmpty() else if (!DeveloperAccess.enabled) "" else virtual.bio
    val avatarUrl = if (session.enabled) session.profile?.optString("avatar_url").orEmpty() else if (!DeveloperAccess.enabled) "" else virtual.avatar
    val backgroundUrl = if (session.enabled) session.profile?.optString("background_url").orEmpty() else if (!DeveloperAccess.enabled) "" else virtual.background
    val resumeRevision = rememberServerResumeRevision()
    val notificationPreferences = remember(context) { context.getSharedPreferences(NOTIFICATION_PROMPT_PREFERENCES, Context.MODE_PRIVATE) }
    val identity = session.profile?.optString("id")
    // Recomputed whenever resumeRevision, the base URL or the profile id changes. The switch shows
    // on only when both the stored flag and canPost are true.
    var pushEnabled by remember(resumeRevision, session.baseUrl, identity) { mutableStateOf(InboxNotifications.isEnabled(context) && InboxNotifications.canPost(context)) }
    // Holds "baseUrl|id" for the session that launched the permission request, and is empty when
    // no request is pending. It is saveable, so it survives recreation while the system dialog is
    // showing.
    var pendingIdentity by rememberSaveable { mutableStateOf("") }
    val pushLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val expected = "${session.baseUrl}|${session.profile?.optString("id")}"
        // A result is dropped if it was denied, if the user logged out, or if the identity
        // changed. For example, a request launched as "A|42" that returns after a switch to id 43
        // expects "A|43", does not match, and enables nothing. Every path clears pendingIdentity,
        // so a later result cannot match an old request.
        if (!granted || pendingIdentity != expected || !session.loggedIn) {
            pendingIdentity = ""
            return@rememberLauncherForActivityResult
        }
        pendingIdentity = ""
        InboxNotifications.setEnabled(context, enabled = true)
        // The state is re-read rather than set to true, because canPost may still report false.
        pushEnabled = InboxNotifications.isEnabled(context) && InboxNotifications.canPost(context)
    }
    var logout by rememberSaveable { mutableStateOf(false) }
    var cancel by rememberSaveable { mutableStateOf(false) }
    // Without onEdit, every edit route goes to the same onAccount callback.
    fun edit(route: String) = if (onEdit != null) onEdit(route) else onAccount()
    fun policy(route: String) = if (onPolicy != null) onPolicy(route) else onPolicies()
    // Opens this app's notification page in system settings. It is used when the app cannot show
    // the permission dialog itself.
    fun openSystemNotifications() {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
        )
    }
    fun updatePush(enabled: Boolean) {
        // Without a server session, only the virtual session's string setting changes. pushEnabled
        // is left alone on this path.
        if (!session.enabled) {
            virtual.setting("notifications", enabled.toString())
            return
        }
        // Does nothing when logged out. The switch is also disabled in that state.
        if (!session.loggedIn) return
        if (!enabled) {
            InboxNotifications.setEnabled(context, enabled = false)
            pushEnabled = false
            return
        }
        // The channel is created before canPost is checked, so enabling never runs without it.
        InboxNotifications.createChannel(context)
        if (InboxNotifications.canPost(context)) {
            InboxNotifications.setEnabled(context, enabled = true)
            pushEnabled = InboxNotifications.isEnabled(context)
            return
        }
        // The runtime permission exists only on API 33 and later. Below that, or when the
        // permission is already granted, a false canPost means notifications are blocked in system
        // settings, so the flag is stored and the user is sent there.
        val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        if (!needsPermission) {
            InboxNotifications.setEnabled(context, enabled = true)
            openSystemNotifications()
            return
        }
        val requested = notificationPreferences.getBoolean(NOTIFICATION_PROMPT_REQUESTED, false)
        // A context that is not an Activity gives false here.
        val showRationale = (context as? Activity)?.shouldShowRequestPermissionRationale(
            Manifest.permission.POST_NOTIFICATIONS,
        ) == true
        // The prompt appears on the first request, or again when the system reports that a
        // rationale should be shown. Otherwise the app goes straight to system settings.
        if (!requested || showRationale) {
            // The identity and the requested mark are written before the launch, so the callback
            // can compare against them.
            pendingIdentity = "${session.baseUrl}|$identity"
            notificationPreferences.edit().putBoolean(NOTIFICATION_PROMPT_REQUESTED, true).apply()
            pushLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // pushEnabled is not updated here. It refreshes through its remember keys.
            InboxNotifications.setEnabled(context, enabled = true)
            openSystemNotifications()
        }
    }
    // Blurs the screen by 6dp while either confirmation dialog is open.
    Column(Modifier.fillMaxSize().blur(if (logout || cancel) 6.dp else 0.dp)) {
    Box(Modifier.padding(horizontal = 12.dp, vertical = 7.dp)) { DetailTopBar("个人设置", onBack) }
    // weight(1f) lets the list fill the height left below the top bar.
    LazyColumn(Modifier.weight(1f).testTag("settings-list"), contentPadding = PaddingValues(bottom = 24.dp)) {
// The fallback avatar text is the first character of the nickname, or empty if the nickname is
// empty.
item { ProfileSettingRow("头像", { edit("avatar") }) { ProfileImage(avatarUrl, "avatar", nickname.take(1), Modifier.size(65.dp), shape = CircleShape) } }
// The third argument is showChevron. When logged out, the nickname row stays clickable but hides
// its chevron.
item { ProfileSettingRow("昵称", { edit("nickname") }, loggedIn) { Text(nickname, color = dimWhite) } }
item { ProfileSettingRow("个性签名", { edit("bio") }, value = { if (bio.isBlank()) Text("添加个性签名", color = White.copy(0.28f)) else ProfileText(bio, fontSize = 14.sp, lineHeight = 21.sp, maxLines = 8) }) }
// With a null onClick the row is neither clickable nor chevroned. A blank or missing id shows a
// placeholder.
item { ProfileSettingRow("ID", null, value = { Text(if (session.profile?.optString("id").orEmpty().isBlank()) "暂无" else session.profile?.optString("id").orEmpty(), color = dimWhite) }) }
item { ProfileSettingRow("个人背景", { edit("background") }, value = { ProfileImage(backgroundUrl, "background", "背", Modifier.width(74.dp).height(42.dp), shape = RoundedCornerShape(4.dp)) }) }
item { SectionGap() }
item { ProfileSettingRow("隐私设置", onPrivacy) }
item { ProfileSettingRow("用户协议", { policy("user") }) }
item { ProfileSettingRow("隐私政策", { policy("privacy") }) }
item { ProfileSettingRow("意见反馈", onFeedback) }
item { ProfileSettingRow("帮助中心", onHelp) }
item { SectionGap() }
item { ProfileSettingRow("推送通知", null, showChevron = false, value = { androidx.compose.material3.Switch(checked = pushEnabled, onCheckedChange = ::updatePush, modifier = Modifier.testTag("settings-push-switch"), enabled = session.loggedIn) }) }
if (loggedIn) item { ProfileSettingRow("退出登录", { logout = true }, showChevron = false) }
item { SectionGap() }
// Developer rows appear only when the server session is off and DeveloperAccess is on, and they
// bring an extra gap.
if (!session.enabled && DeveloperAccess.enabled) {
    item { SectionGap() }
    item { ProfileSettingRow("开发者账号", onAccount) }
    item { ProfileSettingRow("开发者工具", { virtual.setup() }) }
}
if (loggedIn) item { ProfileSettingRow("注销账户", { cancel = true }, showChevron = false) }
}
    }
    // Confirming clears the flag before calling onLogout, so the dialog closes even if navigation
    // follows.
    if (logout) LanhuConfirmDialog("你确定要退出登录吗？", { logout = false }, { logout = false; onLogout() }, confirmText = "确定退出", dismissOnBackPress = true, dismissOnClickOutside = true)
    // The detail text depends on session.enabled. Confirming only calls onCancelAccount.
    if (cancel) LanhuConfirmDialog("你确定要注销该账户吗？", { cancel = false }, { cancel = false; onCancelAccount() }, confirmText = "继续验证", detail = if (session.enabled) "继续后需验证身份并确认数据影响，此处不会立即注销。" else "仅模拟注销并保留本地资料，继续后仍需明确确认。", dismissOnBackPress = true, dismissOnClickOutside = true)
}

/**
 * Draws one row: a title, a value slot with a capped width, an optional chevron and a bottom
 * divider.
 */
@Composable
fun ProfileSettingRow(title: String = "", onClick: (() -> Unit)? = null, showChevron: Boolean = true, value: (@Composable RowScope.() -> Unit)? = null, label: String = title, action: (() -> Unit)? = onClick, content: (@Composable RowScope.() -> Unit)? = null, trailing: @Composable RowScope.() -> Unit = value ?: content ?: {}) {
    val title = label; val onClick = action; val value = trailing
    // Matches exact title strings. These four rows get 13sp text instead of 14sp.
    val compactTitle = title in setOf("隐私设置", "用户协议", "隐私政策", "意见反馈")
    BoxWithConstraints(Modifier.fillMaxWidth().background(settingsPageBackground)) {
        // The value slot is the smaller of 230dp and 55% of the width after padding. For example,
        // a width of 360dp gives (360-24)*0.55 = 184.8dp.
        val valueWidth = minOf(230.dp, (maxWidth - 24.dp) * 0.55f)
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                Modifier.weight(1f),
                color = paperWhite,
                fontSize = if (compactTitle) 13.sp else 14.sp,
                lineHeight = if (compactTitle) 19.5.sp else 21.sp,
            )
            // coerceAtLeast stops the width from going negative when the row is narrower than
            // 24dp.
            Row(Modifier.widthIn(max = valueWidth.coerceAtLeast(0.dp)), verticalAlignment = Alignment.CenterVertically) { value() }
            // The chevron appears only when the row is clickable and showChevron is true.
            if (onClick != null && showChevron) {
                Spacer(Modifier.width(10.dp))
                Icon(Icons.Outlined.ChevronRight, null, Modifier.size(19.dp), tint = dimWhite)
            }
        }
        // The divider is aligned to the bottom of the Box, so it sits over the row's lower edge.
        HorizontalDivider(Modifier.align(Alignment.BottomCenter), thickness = 0.5.dp, color = Color(0xFF303032))
    }
}
