/*
 * Builds the notification screens with Jetpack Compose. NotificationsScreen keeps a saveable type
 * filter and a select-mode flag, narrows the fixed in-file notice list by that filter, and lays
 * out a header, a filter banner and one NoticeRow per remaining notice in a LazyColumn. The
 * internal card, top-bar, detail and empty-state composables hold no state: callers pass strings,
 * unread flags and click or delete callbacks. NoticeCategoryIcon is shared by the category,
 * content and interaction cards, so a category string picks the same glyph and unread dot
 * everywhere.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.R
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.pageHorizontalPadding
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.dimWhite
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.inkSurface
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import com.altanex.comic.ui.theme.violet

/**
 * Entries appear in this order. Each type must exactly equal one of the strings NoticeRow and the
 * filter compare against. Any other type falls to the system icon and matches no specific filter,
 * so it shows only under "全部".
 */
internal val notices = listOf(
    Notice("创作", "《失重花园》即将完成", "视频已生成 68%，预计还需 1 分钟。", "刚刚", true),
    Notice("互动", "Kuro_7 赞了你的作品", "你的《月面列车》获得了新的喜欢。", "12 分钟前", true),
    Notice("系统", "今日灵感任务已刷新", "完成一次漫画生图，可领取 5 灵感值。", "2 小时前", true),
    Notice("互动", "夜航 开始关注你", "去看看对方的创作主页吧。", "昨天", false),
    Notice("系统", "版本更新说明", "新增 1080P 动画生成与角色一致性控制。", "07月26日", false),
)

/**
 * Translucent white at 10% alpha, shared by NoticeCategoryCard's background and
 * NoticeCategoryIcon's circle so both frost layers match.
 */
private val NoticeFrost = Color.White.copy(alpha = 0.10f)

/**
 * State flows down into the items, and changes flow back through the lambdas given to the header
 * and banner. Those lambdas reassign the saveable vars, which triggers recomposition and
 * re-filtering. onBack is handed straight to the header.
 */
@Composable
fun NotificationsScreen(onBack: () -> Unit, onOpenNotice: (Int) -> Unit) {
    // rememberSaveable keeps the value across configuration changes. "全部" means no filtering; any
    // other value is matched exactly against Notice.type.
    var filter by rememberSaveable { mutableStateOf("全部") }
    // While true, unread dots are suppressed in every row. Only the header changes it, through
    // onSelectModeChange.
    var selectMode by rememberSaveable { mutableStateOf(false) }

    // Recomputed on every recomposition. With "全部" the list itself is reused; otherwise a new list
    // is built. A value matching no type, such as "创作结果通知", yields an empty list, so only the
    // header and banner render.
    val filteredNotices = if (filter == "全部") notices else notices.filter { it.type == filter }

    // The shared pageHorizontalPadding aligns rows with other pages. The 12dp spacing also
    // separates the header, banner and first row, since they are ordinary items.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = pageHorizontalPadding,
            top = 16.dp,
            end = pageHorizontalPadding,
            bottom = 28.dp
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header and banner are plain items, so they scroll away with the list instead of
        // staying pinned.
        item {
            notificationsHeader(selectMode = selectMode, onSelectModeChange = { selectMode = it }, onBack = onBack)
        }
        item {
            notificationsBanner(currentSelection = filter, onSelectionChange = { filter = it })
        }
        // The dot shows only for unread notices outside select mode. The fourth and fifth entries
        // never show it, and the first three lose it while selectMode is true.
        itemsIndexed(filteredNotices) { index, notice ->
            NoticeRow(notice, notice.unread && !selectMode, { onOpenNotice(notices.indexOf(notice)) })
        }
    }
}

/**
 * The caller computes unread rather than the row reading notice.unread, so NotificationsScreen can
 * override it.
 */
@Composable
internal fun NoticeRow(notice: Notice, unread: Boolean, onClick: () -> Unit) {
    // Only "创作" and "互动" get their own icon and colour. "系统", any other type and an empty type all
    // share the else branch.
    val (icon, color) = when (notice.type) {
        "创作" -> Icons.Outlined.AutoAwesome to cyan
        "互动" -> Icons.Outlined.FavoriteBorder to Color(0xFFB6A2FF)
        else -> Icons.Outlined.Campaign to Color(0xFF78E6D8)
    }
    // background and border come before clickable, so the whole rounded card is drawn first.
    // padding comes last, so the 15dp inset lies inside the touch target.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color(0xFF18161F), Color(0xFF111116))), RoundedCornerShape(19.dp))
            .border(1.dp, Brush.linearGradient(listOf(inkLine, violet.copy(alpha = 0.24f))), RoundedCornerShape(19.dp))
            .clickable(onClick = onClick)
            .padding(15.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The accent at 13% alpha fills the 42dp circle, and the full accent tints the 20dp icon.
        // The icon has a null description, so screen readers rely on the texts.
        Box(Modifier.size(42.dp).background(color.copy(alpha = .13f), CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(20.dp), tint = color)
        }
        Column(Modifier.weight(1f)) {
            // SpaceBetween pushes the unread dot to the trailing edge. The title has no maxLines,
            // so a long title wraps and the dot centres against the wrapped block.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(notice.title, color = paperWhite, style = MaterialTheme.typography.titleMedium)
                if (unread) Box(Modifier.size(7.dp).background(cyan, CircleShape))
            }
            Text(notice.body, color = mutedWhite, style = MaterialTheme.typography.bodyMedium)
            Text(notice.time, color = dimWhite, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Shows a summary row for one category. A blank time hides the time text, and weight(1f) then lets
 * the category take the whole width.
 */
@Composable
internal fun NoticeCategoryCard(
    category: String,
    preview: String,
    time: String,
    unread: Boolean,
    onClick: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(NoticeFrost, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 16.5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The offset lifts the icon 6dp at draw time only, so the row is still measured from the
        // unshifted 30dp icon.
        Box(Modifier.offset(y = (-6).dp), contentAlignment = Alignment.TopStart) {
            NoticeCategoryIcon(category, unread)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    category,
                    modifier = Modifier.weight(1f),
                    color = paperWhite,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 21.sp,
                )
                // isNotBlank treats "" and whitespace-only times alike, so both hide the label.
                if (time.isNotBlank()) {
                    Text(
                        time,
                        color = mutedWhite,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
            // A single line with ellipsis keeps every category row the same height, whatever the
            // preview length.
            Text(
                preview,
                color = Color(0xFF9C9E9D),
                fontSize = 14.sp,
                lineHeight = 21.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Fixes DetailTopBar's colour argument to paperWhite. A null, empty or blank subtitle becomes
 * null, so DetailTopBar receives either null or text with visible characters. Arguments are
 * positional, so their order must follow DetailTopBar's parameters.
 */
@Composable
internal fun NoticeTopBar(title: String, onBack: () -> Unit, subtitle: String? = null, onAction: () -> Unit = {}) {
    DetailTopBar(
        title,
        onBack,
        subtitle?.takeIf { it.isNotBlank() },
        paperWhite,
        onAction
    )
}

/**
 * Wraps notificationsEmptyContent in a BoxWithConstraints that takes the caller's modifier, so the
 * caller sizes the empty area.
 */
@Composable
internal fun NoticeEmptyState(modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier) {
        notificationsEmptyContent()
    }
}

/**
 * Draws a 30dp frosted circle with a category glyph. Categories other than the three listed get
 * the system glyph. The optional red dot carries a description built from the category, so
 * accessibility services announce the unread state even though the glyph has none.
 */
@Composable
internal fun NoticeCategoryIcon(category: String, unread: Boolean) {
    val density = LocalDensity.current
    // The _2x drawables are used only when 30dp rounds to exactly 60px, a density of roughly 1.98
    // to 2.02. At density 3.0 (90px) or 1.5 (45px) the base drawables are used, and fillMaxSize
    // scales them to the circle.
    val useHighDensityIcon = density.run { 30.dp.roundToPx() } == 60
    val iconRes = when (category) {
        "创作结果通知" -> if (useHighDensityIcon) R.drawable.notice_creation_glyph_2x else R.drawable.notice_creation_glyph
        "互动通知" -> if (useHighDensityIcon) R.drawable.notice_interaction_glyph_2x else R.drawable.notice_interaction_glyph
        "充值通知" -> if (useHighDensityIcon) R.drawable.notice_credit_glyph_2x else R.drawable.notice_credit_glyph
        else -> if (useHighDensityIcon) R.drawable.notice_system_glyph_2x else R.drawable.notice_system_glyph
    }
    // TopStart alignment lets the dot be placed by an explicit offset from the top-left corner.
    Box(
        Modifier
            .size(30.dp)
            .background(NoticeFrost, CircleShape),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
        // The dot spans 22.5dp to 29.5dp horizontally, so it sits in the top-right of the 30dp
        // circle, 0.5dp inside its edge.
        if (unread) {
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .offset(x = 22.5.dp, y = 0.dp)
                    .size(7.dp)
                    .background(Color(0xFFFF1919), CircleShape)
                    .semantics { contentDescription = "${category}未读" }
            )
        }
    }
}

/**
 * The whole card, header included, runs onClick. The nested delete IconButton handles its own
 * taps.
 */
@Composable
internal fun NoticeContentCard(
    category: String,
    title: String,
    body: String,
    time: String,
    unread: Boolean,
    onDelete: (() -> Unit)? = null,
    onClick: () -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF1D1D28), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            NoticeCategoryIcon(category, unread)
            Text(
                category,
                modifier = Modifier.weight(1f),
                color = paperWhite,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 21.sp,
            )
            // Delete appears only when a handler is given and the category is not "系统通知". A system
            // notice passed with onDelete still shows no button.
            if (category != "系统通知" && onDelete != null) {
                IconButton(onClick = onDelete, modifier = Modifier.size(30.dp)) {
                    // The description includes the title, so screen readers can tell several
                    // delete buttons apart.
                    Icon(socialDeleteIcon, "删除通知 $title", Modifier.size(19.dp), mutedWhite)
                }
            }
        }
        // The divider sits outside both padded containers, so it spans the card's full width.
        HorizontalDivider(color = inkLine)
        Column(
            Modifier
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            Text(
                title,
                color = paperWhite,
                fontSize = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Bottom alignment keeps "详情 ›" level with the last line of a two-line body.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    body,
                    modifier = Modifier.weight(1f),
                    color = mutedWhite,
                    fontSize = 14.sp,
                    fontWeight = FontWeight(350),
                    lineHeight = 21.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // This is only a label; tapping it runs the card's onClick like any other spot.
                Text("详情 ›", color = cyan, fontSize = 14.sp)
            }
            Text(
                time,
                color = mutedWhite,
                fontSize = 12.sp,
                fontWeight = FontWeight(350),
                lineHeight = 18.sp,
            )
        }
    }
}

/**
 * Shows the full page for one notice. Only the inner column scrolls, so the top bar stays fixed
 * while the title, time, body and optional slot move.
 */
@Composable
internal fun NoticeDetailContent(
    pageTitle: String,
    title: String,
    time: String,
    body: String,
    content: (@Composable () -> Unit)? = null,
    onBack: () -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        DetailTopBar(title = pageTitle, onBack = onBack)
        // verticalScroll comes before padding, so the padding is part of the scrolled content and
        // moves with it.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 15.dp, top = 17.dp, end = 15.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            Text(
                title,
                color = paperWhite,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 30.sp,
            )
            Text(
                time,
                color = mutedWhite,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            // With spacedBy(9.dp) on both sides, this 1dp spacer makes the time-to-body gap 19dp
            // (9 + 1 + 9) instead of 9dp.
            Spacer(Modifier.height(1.dp))
            Text(
                body,
                color = paperWhite,
                fontSize = 14.sp,
                fontWeight = FontWeight(350),
                lineHeight = 21.sp,
            )
            // A null content adds nothing. Anything it emits joins the column and gets the same
            // 9dp spacing.
            content?.invoke()
        }
    }
}

/**
 * Shows one social interaction notice. type picks the badge; unknown values, including the default
 * "INTERACTION", fall back to the comment badge. The header prefers a visible subtitle over title.
 * Delete is always offered here, unlike in NoticeContentCard.
 */
@Composable
internal fun NoticeInteractionCard(
    title: String,
    body: String,
    time: String,
    onDelete: () -> Unit,
    onClick: () -> Unit,
    subtitle: String = "",
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    type: String = "INTERACTION"
) {
    // Declared without values. Kotlin requires every when branch to assign both, and the else
    // branch keeps that guarantee.
    val badgeIcon: ImageVector
    val badgeDescription: String

    when (type) {
        "LIKE" -> { badgeIcon = Icons.Outlined.ThumbUp; badgeDescription = "点赞通知" }
        "FAVORITE" -> { badgeIcon = Icons.Outlined.StarBorder; badgeDescription = "收藏通知" }
        "FOLLOW" -> { badgeIcon = Icons.Outlined.PersonAdd; badgeDescription = "关注通知" }
        else -> { badgeIcon = Icons.Outlined.ChatBubbleOutline; badgeDescription = "评论通知" }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF1D1D28), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(15.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            // The badge is declared after the avatar, so it draws on top. Its 2dp offset pushes it
            // past the 30dp box's bottom-right corner, and Box does not clip, so the overhang
            // stays visible.
            Box(Modifier.size(30.dp), contentAlignment = Alignment.TopStart) {
                if (leading != null) {
                    leading()
                } else {
                    // The default avatar passes unread = false, so no red dot appears here
                    // whatever the notice state.
                    NoticeCategoryIcon("互动通知", unread = false)
                }
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .offset(x = 2.dp, y = 2.dp)
                        .size(13.dp)
                        .background(cyan, CircleShape)
                        .border(1.dp, inkSurface, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(badgeIcon, badgeDescription, Modifier.size(9.dp), tint = paperWhite)
                }
            }
            // A whitespace-only subtitle counts as missing. For example, subtitle "  " shows title
            // instead.
            Text(
                subtitle.takeIf { it.isNotBlank() } ?: title,
                modifier = Modifier.weight(1f),
                color = paperWhite,
                fontSize = 14.sp,
                lineHeight = 21.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The button is 25dp, smaller than the 30dp one in NoticeContentCard, but uses the
            // same 19dp icon.
            IconButton(onClick = onDelete, modifier = Modifier.size(25.dp)) {
                Icon(socialDeleteIcon, "删除通知 $title", Modifier.size(19.dp), mutedWhite)
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    body,
                    color = paperWhite,
                    fontSize = 14.sp,
                    fontWeight = FontWeight(350),
                    lineHeight = 21.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(time, color = mutedWhite, fontSize = 11.sp)
            }
            // Without trailing, weight(1f) gives the body column the full width.
            if (trailing != null) {
                Box(Modifier.size(40.dp), contentAlignment = Alignment.TopStart) {
                    trailing()
                }
            }
        }
        // The spacer also adds one more 15dp gap. The body row therefore ends 29dp (15 + 2 + 12
        // padding) above the card's bottom edge.
        Spacer(Modifier.height(2.dp))
    }
}
