/*
 * The sections WorkflowScreens lays out: the progress run's header, bar, done, actions and footer;
 * work management's header, preview, title field, info, actions and delete button; the parameter
 * rows, copy, save-as-template and recreate actions; the favorites header, empty state and rows;
 * history filter and rows; the task center's header, banner, tabs and rows; the credit details,
 * recharge and checkout sections. Where a first-commit item class already draws a section it is
 * called as is. Each reads only what it is passed, and clicks go back through callbacks.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.InkPill
import com.altanex.comic.ui.components.NavigationRow
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.components.ProCard
import com.altanex.comic.ui.components.SectionHeading
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.DimWhite
import com.altanex.comic.ui.theme.InkLine
import com.altanex.comic.ui.theme.InkSurface
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A state whose reads give value and whose writes go to onChange, for items that take a state. */
internal fun <T> stateOf(current: T, onChange: (T) -> Unit): MutableState<T> = object : MutableState<T> {
    override var value: T
        get() = current
        set(next) = onChange(next)
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = onChange
}

/** A label on the left and its value on the right, as the info and parameter cards list them. */
@Composable
private fun LabelValueRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MutedWhite, fontSize = 13.sp)
        Text(value.ifBlank { "—" }, color = PaperWhite, fontSize = 13.sp)
    }
}

// ---- Generation progress ----

@Composable
internal fun LazyItemScope.GenerationProgressHeader(onBack: () -> Unit) =
    GenerationProgressTopBarItem(onBack)(this)

/** The task number, the eased fill and its percentage, and whether the run has finished. */
@Composable
internal fun GenerationProgressBar(id: Int, progress: Float, completed: Boolean) {
    ProCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("任务 #$id", color = PaperWhite, fontWeight = FontWeight.Bold)
            Text(if (completed) "已完成" else "生成中 ${(progress * 100).toInt()}%", color = Cyan, fontSize = 13.sp)
        }
        Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(InkLine)) {
            Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(6.dp).background(Cyan))
        }
    }
}

@Composable
internal fun LazyItemScope.GenerationProgressDone(onOpenResult: () -> Unit) =
    GenerationProgressOpenResultItem(onOpenResult)(this)

@Composable
internal fun LazyItemScope.GenerationProgressActions(onOpenHistory: () -> Unit, onOpenLibrary: () -> Unit) =
    GenerationProgressNavigationItem(onOpenHistory, onOpenLibrary)(this)

/** Ends the demo run at once. */
@Composable
internal fun GenerationProgressFooter(onComplete: () -> Unit) {
    TextButton(onClick = onComplete, modifier = Modifier.fillMaxWidth()) {
        Text("跳过等待", color = MutedWhite, fontSize = 13.sp)
    }
}

// ---- Work management ----

/** The top bar; its save action writes the draft title to the asset. */
@Composable
internal fun WorkManageHeader(
    onBack: () -> Unit,
    asset: LocalAsset?,
    workspace: LocalWorkspace,
    title: String,
    onToast: (String) -> Unit,
) {
    DetailTopBar(
        title = "作品管理",
        onBack = onBack,
        actionLabel = if (asset != null) "保存" else null,
        onAction = {
            if (asset != null) {
                workspace.update(asset.id) { it.copy(title = title.trim().ifBlank { it.title }) }
                onToast("已保存")
            }
        },
    )
}

@Composable
internal fun WorkManageEmpty() {
    Text("作品不存在或已删除", Modifier.fillMaxWidth().padding(vertical = 60.dp), color = MutedWhite, fontSize = 13.sp)
}

@Composable
internal fun WorkManagePreview(asset: LocalAsset) {
    AssetPreview(asset, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(14.dp)))
}

@Composable
internal fun WorkManageTitleField(title: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = title,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().testTag("work-manage-title"),
        label = { Text("作品标题") },
        singleLine = true,
        colors = darkFieldColors(),
    )
}

@Composable
internal fun WorkManageInfo(asset: LocalAsset) {
    ProCard {
        LabelValueRow("类型", if (asset.video) "视频" else "图片")
        LabelValueRow("来源", if (asset.generated) "AI生成" else "本地导入")
        LabelValueRow("创建时间", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(asset.createdAt)))
        LabelValueRow("状态", if (asset.published) "已发布" else "未发布")
    }
}

/** Opens the work, its generation parameters, or the export to the gallery. */
@Composable
internal fun WorkManageActions(
    asset: LocalAsset,
    onOpenDetail: () -> Unit,
    onOpenParameters: () -> Unit,
    onExport: () -> Unit,
) {
    ProCard {
        NavigationRow(Icons.Outlined.Image, "查看作品", asset.title, onOpenDetail)
        NavigationRow(Icons.Outlined.Tune, "生成参数", "查看与复制创作参数", onOpenParameters)
        NavigationRow(Icons.Outlined.Download, "保存到相册", "导出到系统相册", onExport)
    }
}

/** The delete button; setting its confirm flag asks the screen to confirm. */
@Composable
internal fun LazyItemScope.WorkManageDelete(onDelete: () -> Unit) =
    WorkManageScreenDeleteButton(stateOf(false) { if (it) onDelete() })(this, currentComposer, 0)

// ---- Work parameters ----

@Composable
internal fun LazyItemScope.WorkParametersHeader(onBack: () -> Unit) =
    WorkParametersTopBar(onBack)(this, currentComposer, 0)

@Composable
internal fun WorkParametersEmpty() {
    Text("作品不存在或已删除", Modifier.fillMaxWidth().padding(vertical = 60.dp), color = MutedWhite, fontSize = 13.sp)
}

@Composable
internal fun LazyItemScope.WorkParametersAsset(asset: LocalAsset) =
    WorkParametersPromptCard(asset)(this, currentComposer, 0)

@Composable
internal fun WorkParameterRow(row: Pair<String, String>) {
    LabelValueRow(row.first, row.second)
}

@Composable
internal fun WorkParametersCopy(spec: GenerationSpec, onCopy: (String) -> Unit) {
    ProActionButton("复制全部参数", onClick = { onCopy(spec.json().toString(2)) })
}

@Composable
internal fun LazyItemScope.WorkParametersRecreate(session: VirtualSession, spec: GenerationSpec, onToast: (String) -> Unit) =
    WorkParametersSaveTemplateButton(session, spec, onToast)(this, currentComposer, 0)

@Composable
internal fun WorkParametersFooter(asset: LocalAsset, onCopy: (String) -> Unit) {
    ProActionButton("复制提示词", onClick = { onCopy(asset.prompt) }, enabled = asset.prompt.isNotBlank())
}

@Composable
internal fun LazyItemScope.WorkParametersDone(onRecreate: () -> Unit) =
    WorkParametersRecreateButton(onRecreate)(this, currentComposer, 0)

// ---- Favorites ----

@Composable
internal fun FavoritesHeader(onBack: () -> Unit) {
    DetailTopBar(title = "我的收藏", onBack = onBack)
}

@Composable
internal fun FavoritesEmpty() {
    Text("还没有收藏的作品", Modifier.fillMaxWidth().padding(vertical = 60.dp), color = MutedWhite, fontSize = 13.sp)
}

/**
 * One grid row; a short last row is padded with empty cells so tiles keep the column width. A tap
 * on a tile's mark removes the work from the favourites.
 */
@Composable
internal fun FavoritesRow(assets: List<LocalAsset>, columns: Int, workspace: LocalWorkspace, onOpenWork: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        assets.forEach { asset ->
            ProfileAssetTile(asset, asset.id in workspace.likedWorks, Modifier.weight(1f), { onOpenWork(asset.id) }) { workspace.favorite(setOf(asset.id), false) }
        }
        repeat(columns - assets.size) { Spacer(Modifier.weight(1f)) }
    }
}

// ---- Generation history ----

@Composable
internal fun HistoryFilter() {
    var selected by remember { mutableStateOf("全部") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("全部", "生成中", "已完成").forEach { InkPill(it, selected == it) { selected = it } }
    }
}

@Composable
internal fun HistoryRow(item: HistoryItem, onOpenWork: (Int) -> Unit, onRecreate: () -> Unit) {
    ProCard(onClick = { onOpenWork(item.workId) }) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(item.title, color = PaperWhite, fontWeight = FontWeight.Bold)
            Text(item.status, color = Cyan, fontSize = 12.sp)
        }
        Text(item.prompt, color = MutedWhite, fontSize = 13.sp, maxLines = 2)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("${item.time} · 消耗 ${item.cost} 灵感值", color = DimWhite, fontSize = 12.sp)
            TextButton(onClick = onRecreate) { Text("再次生成", color = Cyan, fontSize = 13.sp) }
        }
    }
}

// ---- Task center ----

@Composable
internal fun LazyItemScope.TaskCenterHeader(onBack: () -> Unit) = TaskCenterTopBarContent(onBack)(this)

/** The credits card with the daily check-in; the check-in flag is the screen's. */
@Composable
internal fun TaskCenterBanner(credits: Int, checkedIn: Boolean, onCheckedIn: (Boolean) -> Unit, onClaim: (Int) -> Unit) {
    TaskCenterCreditsItem(credits, stateOf(checkedIn, onCheckedIn), onClaim)
}

@Composable
internal fun TaskCenterTabs() {
    var selected by remember { mutableStateOf("每日任务") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("每日任务", "新手任务").forEach { InkPill(it, selected == it) { selected = it } }
    }
}

/** A finished task offers its reward, an open one leads to creation; help explains the rules. */
@Composable
internal fun TaskCenterRow(
    task: TaskItem,
    help: Boolean,
    onHelpChange: (Boolean) -> Unit,
    onClaim: (Int) -> Unit,
    onCreate: () -> Unit,
) {
    val (done, total) = task.progress.split("/").map { it.toIntOrNull() ?: 0 } + listOf(0, 0)
    ProCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(task.title, color = PaperWhite, fontWeight = FontWeight.Bold)
                Text(task.subtitle, color = MutedWhite, fontSize = 12.sp)
                Text("+${task.reward} 灵感值 · ${task.progress}", color = Cyan, fontSize = 12.sp)
            }
            if (total > 0 && done >= total) {
                ProActionButton("领取", onClick = { onClaim(task.reward) })
            } else {
                ProActionButton("去完成", onClick = onCreate)
            }
        }
        Text("任务说明", Modifier.clickable { onHelpChange(!help) }, color = DimWhite, fontSize = 12.sp)
        if (help) Text("完成任务后领取奖励，灵感值每日零点刷新。", color = MutedWhite, fontSize = 12.sp)
    }
}

// ---- Credit details ----

/** The top bar; its filter action is not available yet and raises the notice. */
@Composable
internal fun CreditDetailsHeader(onBack: () -> Unit, onUnavailable: () -> Unit) {
    DetailTopBar(title = "灵感值明细", onBack = onBack, actionLabel = "筛选", onAction = onUnavailable)
}

@Composable
internal fun CreditDetailsNotice() {
    ProCard { Text("筛选功能暂未开放", color = MutedWhite, fontSize = 13.sp) }
}

@Composable
internal fun CreditDetailsSummary(balance: Int, onMembership: () -> Unit, onTasks: () -> Unit, onRecharge: () -> Unit) {
    ProCard {
        Text("当前灵感值", color = MutedWhite, fontSize = 13.sp)
        Text(balance.toString(), color = PaperWhite, fontSize = 30.sp, fontWeight = FontWeight.Black)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ProActionButton("充值", onClick = onRecharge, modifier = Modifier.weight(1f))
            ProActionButton("会员", onClick = onMembership, modifier = Modifier.weight(1f), color = InkSurface)
            ProActionButton("做任务", onClick = onTasks, modifier = Modifier.weight(1f), color = InkSurface)
        }
    }
}

@Composable
internal fun CreditDetailsFooter() {
    SectionHeading("收支记录")
}

@Composable
internal fun UserDetailsRow(record: CreditRecord) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(record.title, color = PaperWhite, fontSize = 14.sp)
            Text(record.time, color = DimWhite, fontSize = 12.sp)
        }
        Text(record.amount, color = if (record.positive) Cyan else Coral, fontWeight = FontWeight.Bold)
    }
}

// ---- Credit recharge ----

@Composable
internal fun CreditRechargeHeader(onBack: () -> Unit, onDetails: () -> Unit) {
    DetailTopBar(title = "灵感值充值", onBack = onBack, actionLabel = "明细", onAction = onDetails)
}

@Composable
internal fun CreditRechargeBalance(balance: Int, session: VirtualSession) {
    ProCard {
        Text("当前灵感值", color = MutedWhite, fontSize = 13.sp)
        Text(balance.toString(), color = PaperWhite, fontSize = 30.sp, fontWeight = FontWeight.Black)
        Text("会员：${session.tier.ifBlank { "未开通" }}", color = DimWhite, fontSize = 12.sp)
    }
}

@Composable
internal fun CreditRechargePackagesTitle() {
    SectionHeading("选择充值套餐")
}

/** Up to three packages side by side; the selected one has a cyan outline. */
@Composable
internal fun CreditRechargePackageRow(
    packages: List<Pair<Int, String>>,
    selected: Pair<Int, String>,
    onSelect: (Pair<Int, String>) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        packages.forEach { option ->
            val shape = RoundedCornerShape(12.dp)
            Column(
                Modifier.weight(1f).clip(shape).background(InkSurface)
                    .border(1.dp, if (option == selected) Cyan else InkLine, shape)
                    .clickable { onSelect(option) }.padding(vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("${option.first}灵感值", color = PaperWhite, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text("¥${option.second}", color = Cyan, fontSize = 13.sp)
            }
        }
    }
}

@Composable
internal fun CreditRechargeNotes() {
    Text(
        "充值的灵感值用于AI生成，长期有效；虚拟商品一经购买不支持退款。",
        color = DimWhite,
        fontSize = 12.sp,
    )
}

@Composable
internal fun CreditRechargeMethodsTitle() {
    SectionHeading("支付方式")
}

@Composable
internal fun LazyItemScope.CreditRechargeMethods(method: String, onChange: (String) -> Unit) {
    CheckoutPaymentItem(stateOf(method, onChange))
}

// ---- Checkout ----

@Composable
internal fun CheckoutHeader(onBack: () -> Unit) {
    DetailTopBar(title = "确认订单", onBack = onBack)
}

@Composable
internal fun CheckoutSummary(price: String, plan: String, planTitle: String) {
    ProCard {
        Text(plan, color = PaperWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (planTitle != plan) Text(planTitle, color = DimWhite, fontSize = 12.sp)
        Text("¥$price", color = Cyan, fontSize = 28.sp, fontWeight = FontWeight.Black)
    }
}

/** The payment method choice. */
@Composable
internal fun LazyItemScope.CheckoutPlan(method: String, onChange: (String) -> Unit) {
    CheckoutPaymentItem(stateOf(method, onChange))
}

/** The agreement tick that the pay button waits for. */
@Composable
internal fun CheckoutMethod(agreement: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        LanhuChoiceIndicator(agreement, onChange, Modifier.size(24.dp))
        Text("我已阅读并同意《会员服务协议》", color = MutedWhite, fontSize = 12.sp)
    }
}

@Composable
internal fun CheckoutPay(price: String, agreement: Boolean, onPay: () -> Unit) {
    ProActionButton("确认支付 ¥$price", onClick = onPay, enabled = agreement)
}

@Composable
internal fun CheckoutFooter() {
    Text("支付完成后权益即时生效；虚拟商品一经购买不支持退款。", color = DimWhite, fontSize = 12.sp)
}
