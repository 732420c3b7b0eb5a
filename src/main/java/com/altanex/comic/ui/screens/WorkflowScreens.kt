/*
 * Compose screens for a content-generation workflow: a scripted progress run, managing and
 * inspecting one saved asset, a favorites grid, generation history, tasks, credit records,
 * recharge, checkout and notice details. Each screen keeps its UI flags in rememberSaveable state
 * so they survive recreation. Each builds a LazyColumn of section composables, and their callbacks
 * either flip those flags or hand control back to the caller. Asset screens look entries up by id
 * in the workspace from LocalWorkspace.get and show an empty-state item when nothing matches,
 * while history, tasks, credit records, packages and notices come from fixed in-code lists.
 */
package com.altanex.comic.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.ExportAssetsDialog
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.components.pageHorizontalPadding
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.InkLine
import com.altanex.comic.ui.theme.InkSurface
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Runs a timed sequence for the given id: a saved target value steps through fixed stages while an
 * animated copy eases toward it, and the done section is added only once completed is true. The
 * caller's navigation callbacks go straight to the header, done and action sections.
 */
@Composable
fun GenerationProgressScreen(
    id: Int,
    onBack: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenLibrary: () -> Unit,
    onOpenResult: () -> Unit
) {
    // Starts at .08 rather than zero so the bar shows some fill before the first step; being
    // saveable, the reached stage survives recreation.
    var progress by rememberSaveable { mutableFloatStateOf(.08f) }
    var completed by rememberSaveable { mutableStateOf(false) }
    // The effect restarts whenever completed changes, and the early return ends it once the flag
    // is true. The full script takes 250+900+900+500 = 2550 ms. After recreation mid-run completed
    // is still false, so the script starts over and progress drops back to .42 even if it had
    // reached .78.
    LaunchedEffect(completed) {
        if (completed) return@LaunchedEffect
        delay(250)
        progress = .42f
        delay(900)
        progress = .78f
        delay(900)
        progress = 1f
        delay(500)
        completed = true
    }
    // Each target change animates linearly over 1400 ms, longer than the 900 ms gaps. A new stage
    // therefore arrives before the previous tween ends, and the animation retargets from its
    // current value, so the bar never pauses between stages.
    val animated by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(1400, easing = LinearEasing),
        label = "generation-progress"
    )
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(pageHorizontalPadding, 16.dp, pageHorizontalPadding, 30.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        item { GenerationProgressHeader(onBack = onBack) }

        // The bar gets the eased value, not the raw stage, so its fill follows the animation.
        item { GenerationProgressBar(id, animated, completed) }

        if (completed) item { GenerationProgressDone(onOpenResult = onOpenResult) }

        item {
            GenerationProgressActions(onOpenHistory = onOpenHistory, onOpenLibrary = onOpenLibrary)
        }

        // The footer can force completion; changing the effect's key cancels the running script,
        // and progress stays at whatever stage it had reached.
        item { GenerationProgressFooter { completed = true } }
    }
}

/**
 * Edits one of the user's own assets. It keeps a draft title and puts deletion and export behind
 * saveable dialog flags.
 */
@Composable
fun WorkManageScreen(
    id: Int,
    onBack: () -> Unit,
    onOpenDetail: () -> Unit,
    onOpenParameters: () -> Unit,
    onDelete: () -> Unit,
    onToast: (String) -> Unit
) {
    val context = LocalContext.current
    // remember keeps one workspace instance across recompositions, but the lookup below runs on
    // every recomposition, so it reflects the workspace's current list.
    val workspace = remember { LocalWorkspace.get(context) }
    // Matches only assets that are not deleted and have mine set; any other id yields null and the
    // empty item.
    val asset = workspace.assets.firstOrNull { it.id == id && !it.deleted && it.mine }
    // Keyed by id, so a different id resets the draft; a missing asset starts it empty. The draft
    // is handed to the header together with the workspace, and nothing in this function writes it
    // back.
    var title by rememberSaveable(id) { mutableStateOf(asset?.title.orEmpty()) }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    var showExport by rememberSaveable { mutableStateOf(false) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { WorkManageHeader(onBack, asset, workspace, title, onToast) }
        if (asset == null) {
            item { WorkManageEmpty() }
        } else {
            item { WorkManagePreview(asset) }
            item { WorkManageTitleField(title) { title = it } }
            item { WorkManageInfo(asset) }
            item { WorkManageActions(asset, onOpenDetail, onOpenParameters) { showExport = true } }
            item { WorkManageDelete { confirmDelete = true } }
        }
    }

    // Shows only while the flag is set and the asset still exists. On confirm it deletes by id,
    // clears the flag, and only then calls onDelete so the caller can navigate away.
    if (confirmDelete && asset != null) {
        CreationDeleteConfirmation(asset.video, { confirmDelete = false }) {
            workspace.delete(setOf(id))
            confirmDelete = false
            onDelete()
        }
    }
    if (showExport && asset != null) {
        ExportAssetsDialog(listOf(asset)) { showExport = false }
    }
}

/**
 * Shows the stored generation parameters of any non-deleted asset, not only the user's own, and
 * offers copying and recreation through the session.
 */
@Composable
fun WorkParametersScreen(id: Int, onBack: () -> Unit, onRecreate: () -> Unit, onToast: (String) -> Unit) {
    val context = LocalContext.current
    val session = VirtualSession.get(context)
    val asset = LocalWorkspace.get(context).assets.firstOrNull { it.id == id && !it.deleted }
    // A missing or blank parameter string gives a null spec, leaving only the asset card, footer
    // and done items. A non-blank string is parsed with JSONObject, which throws on malformed
    // JSON.
    val spec = asset?.parameters?.takeIf { it.isNotBlank() }
        ?.let { GenerationSpec.read(JSONObject(it)) }

    // Puts the text on the clipboard and confirms with a toast.
    fun copy(text: String) {
        // The clipboard holds one primary clip, so each copy replaces the previous content under
        // the same fixed label.
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        manager.setPrimaryClip(ClipData.newPlainText("创作参数", text))
        onToast("已复制")
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { WorkParametersHeader(onBack = onBack) }
        if (asset == null) {
            item { WorkParametersEmpty() }
        } else {
            item { WorkParametersAsset(asset) }
            spec?.let {
                // Pairs fixed labels with spec fields. The count is turned into text, the duration
                // gets an "s" suffix (5 becomes "5s"), and the audio flag maps to one of two fixed
                // words.
                val rows = listOf(
                    "类型" to it.mode.label, "比例" to it.ratio, "画质" to it.quality,
                    "数量" to it.count.toString(), "风格" to it.style, "运镜" to it.camera,
                    "时长" to "${it.duration}s", "音画同步" to if (it.audio) "开启" else "关闭"
                )
                items(rows.size) { WorkParameterRow(rows[it]) }
                item {
                    // Both copy sections share the local copy helper, so each copy confirms with
                    // the same toast.
                    WorkParametersCopy(it) { text -> copy(text) }
                }
                item {
                    WorkParametersRecreate(session, it, onToast)
                }
            }
            item {
                WorkParametersFooter(asset) { text -> copy(text) }
            }
            item { WorkParametersDone(onRecreate) }
        }
    }
}

/**
 * Shows favorited assets as a grid of rows. A caller may pass its own workspace; otherwise the one
 * from LocalWorkspace.get for the current context is used.
 */
@Composable
fun FavoritesScreen(
    onBack: () -> Unit,
    onOpenWork: (Int) -> Unit,
    workspace: LocalWorkspace? = null,
) {
    val activeWorkspace = workspace ?: LocalWorkspace.get(LocalContext.current)
    // Keeps favorites that are not deleted and whose author is not in the workspace's blocked set.
    val visible = activeWorkspace.assets.filter {
        it.favorite && !it.deleted && it.author !in activeWorkspace.blockedAuthors
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The width passed in is maxWidth less 24 dp, matching the two 12 dp side paddings, with 3
        // as the second argument to mediaColumnCount.
        val columns = mediaColumnCount(maxWidth - 24.dp, 3)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp, 7.dp, 12.dp, 30.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { FavoritesHeader(onBack) }
            if (visible.isEmpty()) item { FavoritesEmpty() }
            // With 7 favorites and 3 columns, chunked gives rows of 3, 3 and 1, and FavoriteItemContent
            // receives the column count to lay out the short last row. Each row is keyed by the id
            // of its first asset. An empty list yields no rows, only the empty item.
            val rows = visible.chunked(columns)
            items(rows.size, key = { rows[it].first().id }) { index ->
                FavoriteItemContent(rows, columns, activeWorkspace, onOpenWork)(this, index)
            }
        }
    }
}

/**
 * Lists three fixed history entries. Each row gets the work-opening and recreate callbacks.
 */
@Composable
fun GenerationHistoryScreen(
    onBack: () -> Unit,
    onOpenWork: (Int) -> Unit,
    onRecreate: () -> Unit,
) {
    val items = listOf(
        HistoryItem("失重花园", "漂浮在太空中的玻璃温室，慢速环绕镜头", "今天 10:18", "12", "生成中 68%", 3),
        HistoryItem("月面列车", "列车穿过蓝色月海，车窗映出少女侧脸", "昨天 21:43", "20", "已完成", 1),
        HistoryItem("雨巷第七页", "黑白漫画，侦探撑伞经过旧式路灯", "07月28日", "6", "已完成", 2),
    )
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(pageHorizontalPadding, 16.dp, pageHorizontalPadding, 30.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { HistoryHeader(onBack) }
        item { HistoryFilter() }
        items(items.size) { HistoryRow(items[it], onOpenWork, onRecreate) }
    }
}

/**
 * The confirm and help flags are single values shared by the banner and every task row, so one
 * help flag serves all rows.
 */
@Composable
fun TaskCenterScreen(id: Int, onBack: () -> Unit, onClaim: (Int) -> Unit, onCreate: () -> Unit) {
    var confirm by rememberSaveable { mutableStateOf(false) }
    var help by rememberSaveable { mutableStateOf(false) }
    val tasks = listOf(
        TaskItem("完成一次漫画生图", "使用任意风格生成漫画", 5, "0/1"),
        TaskItem("发布一个社区作品", "设置为公开并发布到社区", 8, "0/1"),
        TaskItem("分享作品给好友", "通过分享面板完成一次分享", 3, "1/1")
    )
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(pageHorizontalPadding, 16.dp, pageHorizontalPadding, 30.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { TaskCenterHeader(onBack) }
        item { TaskCenterBanner(id, confirm, { confirm = it }, onClaim) }
        item { TaskCenterTabs() }
        items(tasks.size) { TaskCenterRow(tasks[it], help, { help = it }, onClaim, onCreate) }
    }
}

/**
 * Credit history from a fixed list. The header's callback sets the unavailable flag, which inserts
 * a notice right after the header. Each record carries its amount as signed text plus a flag.
 */
@Composable
fun CreditDetailsScreen(
    id: Int,
    onBack: () -> Unit,
    onMembership: () -> Unit,
    onTasks: () -> Unit,
    onRecharge: () -> Unit
) {
    var unavailable by rememberSaveable { mutableStateOf(false) }
    val records = listOf(
        CreditRecord("每日签到", "今天 09:12", "+3", true),
        CreditRecord("动态视频生成", "昨天 21:43", "-20", false),
        CreditRecord("漫画生图", "07月28日 18:20", "-6", false),
        CreditRecord("新用户奖励", "07月26日 10:08", "+100", true)
    )
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(pageHorizontalPadding, 16.dp, pageHorizontalPadding, 30.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { CreditDetailsHeader(onBack) { unavailable = true } }
        if (unavailable) item { CreditDetailsNotice() }
        item { CreditDetailsSummary(id, onMembership, onTasks, onRecharge) }
        item { CreditDetailsFooter() }
        items(records.size) { UserDetailsRow(records[it]) }
    }
}

/**
 * Recharge packages pair a credit amount with a price string.
 */
@Composable
fun CreditRechargeScreen(id: Int, onBack: () -> Unit, onPurchased: (Int) -> Unit) {
    val packages = listOf(
        100 to "10", 500 to "50", 1000 to "100",
        2200 to "200", 5800 to "500", 12000 to "1000"
    )
    var selected by rememberSaveable { mutableStateOf(packages.first()) }
    var method by rememberSaveable { mutableStateOf("微信支付") }
    var agreement by rememberSaveable { mutableStateOf(false) }
    var showPolicies by rememberSaveable { mutableStateOf(false) }
    var showCredit by rememberSaveable { mutableStateOf(false) }
    val session = VirtualSession.get(LocalContext.current)

    // An early return swaps in the policy or credit screen in place of the form. All state is
    // declared before these returns, so closing either screen brings back the form with its
    // selection, method and agreement intact.
    if (showPolicies) {
        PoliciesScreen({ showPolicies = false })
        return
    }
    if (showCredit) {
        // All four callbacks only close the credit screen.
        VirtualCreditScreen(
            id,
            { showCredit = false },
            { showCredit = false },
            { showCredit = false },
            { showCredit = false }
        )
        return
    }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            item { CreditRechargeHeader(onBack) { showCredit = true } }
            item { CreditRechargeBalance(id, session) }
            item { CreditRechargePackagesTitle() }
            // Six packages chunked by three give two rows of three.
            val rows = packages.chunked(3)
            items(rows.size) { row ->
                CreditRechargePackageRow(rows[row], selected) { selected = it }
            }
            item { CreditRechargeNotes() }
            item { CreditRechargeMethodsTitle() }
            item { CreditRechargeMethods(method) { method = it } }
        }
        // The bottom bar sits outside the LazyColumn, which takes the remaining height through
        // weight(1f), so the bar stays fixed while the list scrolls.
        Column(Modifier.fillMaxWidth().background(InkBlack).padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LanhuChoiceIndicator(agreement, { agreement = it }, Modifier.size(24.dp))
                Text(
                    "支付即代表同意《付费服务协议》",
                    modifier = Modifier.clickable { showPolicies = true },
                    color = MutedWhite,
                    fontSize = 12.sp
                )
            }
            // Disabled until the agreement is ticked. The label shows the price part while
            // onPurchased gets the credit amount: the 500 package reads ¥50 and passes 500.
            ProActionButton(
                "立即购买¥${selected.second}",
                { onPurchased(selected.first) },
                enabled = agreement
            )
        }
    }
}

/**
 * Takes a plan title that may carry a payment method after a " · " separator.
 */
@Composable
fun CheckoutScreen(
    planTitle: String,
    price: String,
    onBack: () -> Unit,
    onPay: () -> Unit
) {
    // "A · B" gives method "B" and plan "A", and "A · B · C" gives method "C" and plan "A".
    // Without a separator the default method is used. The result seeds the saved state only once,
    // after which the user's pick wins.
    var method by rememberSaveable { mutableStateOf(planTitle.substringAfterLast(" · ", "微信支付")) }
    var agreement by rememberSaveable { mutableStateOf(false) }
    val plan = planTitle.substringBefore(" · ")
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(pageHorizontalPadding, 16.dp, pageHorizontalPadding, 34.dp),
        verticalArrangement = Arrangement.spacedBy(17.dp)
    ) {
        item { CheckoutHeader(onBack) }
        // These 1 dp spacers add another spacedBy gap on each side, widening the space around the
        // summary.
        item { Spacer(Modifier.height(1.dp)) }
        item { CheckoutSummary(price, plan, planTitle) }
        item { Spacer(Modifier.height(1.dp)) }
        item { CheckoutPlan(method) { method = it } }
        item { CheckoutMethod(agreement) { agreement = it } }
        item { CheckoutPay(price, agreement, onPay) }
        item { CheckoutFooter() }
    }
}

/**
 * Shows one of five fixed notices, picked by index.
 */
@Composable
fun NoticeDetailScreen(
    index: Int,
    onBack: () -> Unit,
    onAction: () -> Unit
) {
    val notices = listOf(
        Triple("生成进度更新", "《失重花园》即将完成", "当前生成进度 68%，系统正在完成最后的画面渲染与镜头衔接。完成后作品会自动进入作品库。"),
        Triple("新的作品互动", "Kuro_7 赞了你的作品", "你的《月面列车》获得了新的点赞。持续发布高质量作品可以获得更多社区曝光。"),
        Triple("今日任务", "今日灵感任务已刷新", "完成一次漫画生图、分享作品或发布社区内容，可以领取免费灵感值奖励。"),
        Triple("新的关注", "夜航 开始关注你", "对方关注了你的创作者主页，去看看对方的作品并建立更多创作连接。"),
        Triple("版本更新", "多映AI 1.0.0 更新说明", "本次新增 1080P 动画生成、角色一致性控制、创作记录筛选和更完整的消息提醒。")
    )
    // The index is clamped, so -1 shows the first notice and 9 the last; NoticeAction still
    // receives the unclamped index.
    val notice = notices[index.coerceIn(notices.indices)]
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(pageHorizontalPadding, 16.dp, pageHorizontalPadding, 30.dp),
        verticalArrangement = Arrangement.spacedBy(17.dp)
    ) {
        item { NoticeHeader(onBack) }
        item { NoticeBody(notice) }
        item { NoticeAction(index, onAction) }
    }
}

/**
 * Outlined text-field colors for dark backgrounds. Text and container colors are the same whether
 * the field is focused or not, and only the border changes, to the cursor color, on focus.
 */
@Composable
internal fun darkFieldColors(): TextFieldColors {
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = PaperWhite,
        unfocusedTextColor = PaperWhite,
        focusedContainerColor = InkSurface,
        unfocusedContainerColor = InkSurface,
        cursorColor = Cyan,
        focusedBorderColor = Cyan,
        unfocusedBorderColor = InkLine
    )
}
