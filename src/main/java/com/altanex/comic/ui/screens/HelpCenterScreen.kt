/*
 * The help centre page: a top bar, a search field, a row of category pills, the FAQ entries that
 * match the search text or the chosen category, and a button that leads to the feedback form.
 * Search and category replace each other (each clears the other), and one answer is open at a
 * time. The entries are a fixed list, a few per category the pill row names.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.altanex.comic.ui.components.pageHorizontalPadding
import com.altanex.comic.ui.theme.inkBlack

/** The FAQ entries, grouped under the categories of the help centre's pill row. */
internal val helpCenterFaqs = listOf(
    FaqItem("生成失败会扣算力吗？", "生成失败时，本次扣除的算力会退回账户，可在算力明细中查看。", "生成问题"),
    FaqItem("生成需要等多久？", "任务提交后在生成进度页处理，可以先离开页面，完成后在创作库和消息中心查看结果。", "生成问题"),
    FaqItem("参考图为什么不能使用？", "参考图需先通过内容安全审核，未通过时请更换图片后重试。", "生成问题"),
    FaqItem("如何开通会员？", "在「我的」页进入会员中心，选择套餐后使用支付宝或微信支付。", "账号会员"),
    FaqItem("如何取消自动续费？", "连续包月可在「我的订单 → 自动续费管理」中取消。", "账号会员"),
    FaqItem("如何注销账号？", "在设置中点击「注销账户」，验证手机号后按提示确认。", "账号会员"),
    FaqItem("如何把作品发布到社区？", "在作品详情页点击「发布作品」，填写标题和描述、声明 AI 生成后发布。", "作品管理"),
    FaqItem("删除的作品还能找回吗？", "移到回收站的云端作品可以在回收站中恢复。", "作品管理"),
    FaqItem("保存的作品为什么带水印？", "非会员导出的作品带有品牌水印，会员可去除。", "作品管理"),
    FaqItem("如何举报作品或评论？", "在作品或评论的菜单中选择「举报」，选择原因并补充说明后提交。", "社区规范"),
    FaqItem("如何拉黑或解除拉黑用户？", "在创作者主页的更多菜单中拉黑；在关注列表的黑名单中解除拉黑。", "社区规范"),
    FaqItem("哪些内容不能发布？", "违法违规、侵权、色情暴力和人身攻击的内容不能发布，违规内容会被处理。", "社区规范"),
)

/**
 * The entries shown for a search text or a category: with neither, all of them; a search matches
 * question or answer, ignoring case.
 */
internal fun helpCenterMatches(faqs: List<FaqItem>, query: String, category: String): List<Int> =
    faqs.indices.filter { index ->
        val faq = faqs[index]
        (category.isBlank() || faq.category == category) &&
            (query.isBlank() || faq.question.contains(query.trim(), true) || faq.answer.contains(query.trim(), true))
    }

@Composable
fun HelpCenterScreen(onBack: () -> Unit, onFeedback: () -> Unit) {
    val query = rememberSaveable { mutableStateOf("") }
    val category = rememberSaveable { mutableStateOf("") }
    // The question of the open entry; empty when all are closed.
    val expanded = rememberSaveable { mutableStateOf("") }
    val items = helpCenterMatches(helpCenterFaqs, query.value, category.value)
    Column(Modifier.fillMaxSize().background(inkBlack).testTag("help-center")) {
        HelpCenterTopBarItem(onBack)()
        LazyColumn(
            contentPadding = PaddingValues(start = pageHorizontalPadding, end = pageHorizontalPadding, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { HelpCenterSearchItem(query, category)() }
            item { HelpCenterCategoryRowItem(category, query, expanded)() }
            items(
                items.size,
                key = HelpCenterItemKey({ helpCenterFaqs[it].question }, items),
                contentType = HelpCenterContentType(HelpCenterDefaultKey, items),
            ) { index ->
                HelpCenterItemContent(items, helpCenterFaqs, expanded)(this, index)
            }
            item { HelpCenterFeedbackButton(onFeedback)(this) }
        }
    }
}
