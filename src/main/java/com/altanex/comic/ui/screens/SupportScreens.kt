/*
 * Builds the support screens: a feedback form, a report/complaint sheet, and the reusable pieces
 * they share. Each screen keeps its form state in saveable composable state and enables submit
 * once the required fields are filled. On submit it passes one combined record to the session's
 * receipt call, then calls the caller's onSubmit. EvidencePicker is shared by both screens: it
 * opens the system document picker, keeps read access to the chosen URIs and returns a
 * de-duplicated list capped at a given size. The private SupportForm helpers lay out an
 * alternative card-style form from header, choice, text, attachment and submit parts.
 */
package com.altanex.comic.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.HighlightOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.*
import com.altanex.comic.ui.theme.*

@Composable
fun FeedbackScreen(
    onBack: () -> Unit,
    onAddAttachment: () -> Unit,
    onSubmit: () -> Unit,
    attachments: List<String> = emptyList()
) {
    // Looked up on every recomposition from the current context; only its receipt call is used,
    // inside the submit click.
    val session = VirtualSession.get(LocalContext.current)
    // Both category and description start empty, so submit stays disabled until the user picks a
    // type and types text; contact is optional.
    var category by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    var contact by rememberSaveable { mutableStateOf("") }
    // rememberSaveable reads the attachments argument only on first composition, so later changes
    // to it are ignored. distinct().take(3) keeps the preset list within the picker's limit with
    // unique keys; for example five URIs with one duplicate become the first three unique ones.
    var feedbackAttachments by rememberSaveable { mutableStateOf(attachments.distinct().take(3)) }
    // The list takes the remaining height through weight(1f), and the submit bar sits below it
    // outside the scroll, so it stays visible; imePadding lifts both above the soft keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        LazyColumn(
            modifier = Modifier.weight(1f).testTag("feedback-form"),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
        item {
            AppTopBar("意见反馈", onBack = onBack)
        }
        item {
            LanhuFeedbackTypes(category, { category = it })
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The 500-character cap is applied here in onChange, not in the field, so pasted
                // longer text is truncated to its first 500 characters. The attachments slot is
                // left empty because evidence is shown as a separate list item below.
                LanhuFeedbackDescription(
                    detail = description,
                    onChange = { description = it.take(500) },
                    attachments = {}
                )
                LanhuFeedbackContact(contact, { contact = it })
            }
        }
        item {
            // Selections live in this screen's saveable state and reach the receipt unchanged at
            // submit time.
            EvidencePicker(
                values = feedbackAttachments,
                onChange = { feedbackAttachments = it },
                max = 3
            )
        }
        item {
            Spacer(Modifier.height(12.dp))
        }
        }
        Box(Modifier.fillMaxWidth().background(inkBlack).padding(12.dp)) {
            // The receipt gets the contact text as its second argument and a single
            // "category：description" string, then navigation runs through onSubmit after the
            // record call returns.
            ProActionButton(
                text = "提交反馈",
                onClick = {
                    session.receipt("反馈", contact, "$category：$description", feedbackAttachments)
                    onSubmit()
                },
                enabled = description.isNotBlank() && category.isNotBlank(),
                color = Color(0xFF4A4A4C),
                height = 39.dp,
                modifier = Modifier.testTag("feedback-submit")
            )
        }
    }
}


/**
 * Shows a fixed set of problem types as pills; the selected one is the pill whose text equals
 * category, so an empty or unknown category selects none.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LanhuFeedbackTypes(category: String, onCategory: (String) -> Unit, enabled: Boolean = true) {
    val types = listOf("发布问题", "账号问题", "内容问题", "版权/侵权", "人身攻击", "功能建议", "其他问题")
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(inkSurface)
            .designInsetGlassEdge()
            .border(0.5.dp, inkLine, RoundedCornerShape(10.dp))
            .padding(horizontal = 15.dp, vertical = 20.dp)
    ) {
        Row {
            Text("选择问题类型", color = paperWhite, fontSize = 16.sp, lineHeight = 24.sp)
            Text("*", color = Color(0xFFFF4C20), fontSize = 16.sp, lineHeight = 24.sp)
        }
        Spacer(Modifier.height(14.dp))
        // With at most three pills per row, the seven types wrap into rows of 3, 3 and 1.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            maxItemsInEachRow = 3
        ) {
            // When enabled is false the pills still render, but the click is swallowed here
            // instead of reaching onCategory.
            types.forEach { item ->
                AppPill(item, item == category, color = inkSurface, selectedColor = Color(0xFF2C3054), onClick = { if (enabled) onCategory(item) })
            }
        }
    }
}

/**
 * Labelled multi-line description card; the character limit is whatever the caller's onChange
 * enforces, and the counter only displays it against 500.
 */
@Composable
fun LanhuFeedbackDescription(
    detail: String,
    onChange: (String) -> Unit,
    enabled: Boolean = true,
    attachments: @Composable () -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 211.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(inkSurface)
            .designInsetGlassEdge()
            .border(0.5.dp, inkLine, RoundedCornerShape(10.dp))
            .padding(start = 15.dp, top = 20.dp, end = 15.dp, bottom = 19.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("问题描述", color = paperWhite, fontSize = 16.sp, lineHeight = 24.sp)
            Text("*", color = Color(0xFFFF4C20), fontSize = 16.sp, lineHeight = 24.sp)
            // The counter is hidden while the text is empty and reads, for example, "(12/500)"
            // after twelve characters.
            if (detail.isNotEmpty()) Text("  (${detail.length}/500)", color = mutedWhite, fontSize = 12.sp)
        }
        Spacer(Modifier.height(16.dp))
        // The decoration box draws the placeholder before the inner field, so the cursor and typed
        // text render over it; it disappears once detail has any character.
        BasicTextField(
            value = detail,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth().heightIn(min = 57.dp).testTag("feedback-description"),
            enabled = enabled,
            textStyle = TextStyle(paperWhite, 13.sp, fontFamily = lanhuFontFamily, lineHeight = 19.5.sp),
            cursorBrush = SolidColor(cyan),
            decorationBox = { inner ->
                if (detail.isEmpty()) Text("请输入", color = mutedWhite, fontSize = 13.sp, lineHeight = 19.5.sp)
                inner()
            }
        )
        // Caller-supplied slot rendered under the text field inside the same card.
        attachments()
    }
}

/**
 * Single-row contact card: a fixed label followed by a one-line field that takes all remaining
 * width through weight(1f).
 */
@Composable
fun LanhuFeedbackContact(contact: String, onChange: (String) -> Unit, enabled: Boolean = true) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(inkSurface)
            .designInsetGlassEdge()
            .border(0.5.dp, inkLine, RoundedCornerShape(10.dp))
            .padding(horizontal = 15.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("联系方式", color = paperWhite, fontSize = 16.sp, lineHeight = 24.sp)
        Spacer(Modifier.width(20.dp))
        BasicTextField(
            value = contact,
            onValueChange = onChange,
            modifier = Modifier.weight(1f).testTag("feedback-contact"),
            enabled = enabled,
            textStyle = TextStyle(paperWhite, 13.sp, fontFamily = lanhuFontFamily, lineHeight = 19.5.sp),
            singleLine = true,
            cursorBrush = SolidColor(cyan),
            decorationBox = { inner ->
                if (contact.isEmpty()) Text("请输入联系方式", color = mutedWhite, fontSize = 13.sp, lineHeight = 19.5.sp)
                inner()
            }
        )
    }
}

/**
 * Report flow that reuses SocialReportSheet. The report target either comes from initialTarget or
 * is typed by the user, and up to five evidence images can be attached.
 */
@Composable
fun ReportComplaintScreen(
    onBack: () -> Unit,
    onAddEvidence: () -> Unit,
    onSubmit: () -> Unit,
    initialTarget: String = ""
) {
    val context = LocalContext.current
    val session = VirtualSession.get(context)
    val workspace = LocalWorkspace.get(context)
    // Seeded once from initialTarget; later edits come only from the text field, which is shown
    // only when initialTarget is blank.
    var target by rememberSaveable { mutableStateOf(initialTarget) }
    // Starts as an empty ArrayList; hiding the picker does not clear it, so evidence picked
    // earlier is still submitted.
    var evidence by rememberSaveable { mutableStateOf<List<String>>(arrayListOf()) }
    var showEvidence by rememberSaveable { mutableStateOf(false) }
    // A target of the form "作品:<id>" shows the reported work blurred behind the sheet.
    val assetId = target.substringAfterLast("作品:", "").toIntOrNull()
    // Only a workspace asset whose id matches produces a preview; an unknown id leaves asset null
    // and the backdrop plain black.
    val asset = assetId?.let { id -> workspace.assets.firstOrNull { it.id == id } }

    // Emitted before the sheet, so it draws first and the sheet is composed on top of it.
    Box(Modifier.fillMaxSize().background(inkBlack)) {
        if (asset != null) {
            AssetPreview(asset, Modifier.fillMaxSize().blur(14.dp))
        }
    }
    // Computed from the live target, so typing into the target field can change this between
    // recompositions.
    val hasTarget = target.isNotBlank()
    // Uses initialTarget, not target, so the lock depends only on how the screen was opened.
    val commentMode = initialTarget.startsWith("评论:")

    // The sheet supplies category and detail; the receipt gets the target, where feedback passes
    // contact, plus the evidence list at submit time.
    SocialReportSheet(
        onDismiss = onBack,
        onSubmit = { category, detail ->
            session.receipt("举报", target, "$category：$detail", evidence)
            onSubmit()
        },
        targetValid = hasTarget,
        commentReport = commentMode,
        extraContent = {
            if (initialTarget.isBlank()) {
                // Typed targets are cut to 80 characters in onValueChange.
                OutlinedTextField(
                    value = target,
                    onValueChange = { target = it.take(80) },
                    label = { Text("举报对象") },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            TextButton(onClick = { showEvidence = !showEvidence }) {
                // The label flips between a collapse action and the optional add-evidence prompt
                // that states the five-image limit.
                Text(if (showEvidence) "收起证据图片" else "添加证据图片（选填，最多5张）")
            }
            if (showEvidence) {
                // Same picker as feedback, with max set to 5.
                EvidencePicker(evidence, { evidence = it }, 5)
            }
        }
    )
}


/**
 * Shows thumbnails with remove buttons plus an add tile. The current list is owned by the caller
 * and changed only through onChange, so this composable never holds the list itself.
 */
@Composable
fun EvidencePicker(
    values: List<String>,
    onChange: (List<String>) -> Unit,
    max: Int,
    enabled: Boolean = true,
    mimeTypes: Array<String> = arrayOf("image/*")
) {
    val context = LocalContext.current
    // Holds the last warning text; an empty string means nothing is shown.
    var pickerNotice by rememberSaveable { mutableStateOf("") }
    // OpenMultipleDocuments receives the mimeTypes array at launch and returns an empty list when
    // the user cancels. Cancelling still calls onChange with an unchanged list and sets no notice.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        // Grants held before this pick may serve another form's list or a filed receipt, so only
        // grants this pick took are released below.
        val held = context.contentResolver.persistedUriPermissions.map { it.uri }
        val persisted = uris.filter { uri ->
            runCatching {
                // Taking persistable read permission keeps the URI readable after the app process
                // is recreated. Any URI whose grant throws is dropped by runCatching instead of
                // failing the whole pick.
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }.isSuccess
        }
        // Existing values come first, so new picks are the ones cut by take(max). distinct keeps
        // LazyRow keys unique. For example two existing, max 3 and two new picks keep only the
        // first new one.
        val kept = ArrayList((values + persisted.map(Uri::toString)).distinct().take(max))
        onChange(kept)
        persisted.filter { it.toString() !in kept && it !in held }.forEach { uri ->
            runCatching {
                context.contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        // This check counts every returned URI, including ones that failed or duplicate existing
        // values. In the example above 2 + 2 > 3 shows the limit notice, and that notice takes
        // priority over the unreadable one.
        if (values.size + uris.size > max) {
            pickerNotice = "最多添加 $max 张"
        } else if (persisted.size < uris.size) {
            pickerNotice = "部分图片无法读取，请重新选择"
        }
    }
    Column {
        // Each URI string is its item key, which relies on the list being distinct, as the merge
        // above ensures.
        LazyRow(
            contentPadding = PaddingValues(top = 10.dp, end = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(values, key = { it }) { uri ->
                Box(Modifier.size(68.dp).clip(RoundedCornerShape(4.dp)).designInsetGlassEdge()) {
                    ContentThumbnail(uri, "证据图片", 68.dp, 4.dp)
                    // When disabled, thumbnails stay visible but cannot be removed.
                    if (enabled) {
                        // values - uri removes the first matching entry and hands the shorter list
                        // to the caller.
                        Icon(
                            Icons.Outlined.HighlightOff,
                            "移除证据图片",
                            Modifier.align(Alignment.TopEnd).size(24.dp)
                                .clickable { onChange(values - uri) },
                            tint = coral
                        )
                    }
                }
            }
            // The add tile disappears once the list reaches max, so a full list cannot launch the
            // picker.
            if (values.size < max) {
                item {
                    Box(
                        Modifier.size(68.dp).clip(RoundedCornerShape(4.dp)).designInsetGlassEdge(),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Outlined.AddPhotoAlternate,
                            "添加证据图片",
                            Modifier.size(32.dp),
                            tint = if (enabled) paperWhite else mutedWhite
                        )
                        // The transparent overlay fills the tile and is the click target; when
                        // disabled it is not composed and the icon is tinted muted.
                        if (enabled) Box(Modifier.matchParentSize().clickable { picker.launch(mimeTypes) })
                    }
                }
            }
        }
        if (pickerNotice.isNotBlank()) Text(pickerNotice, color = coral)
    }
}

/**
 * Card-style form built as one LazyColumn: header, category pills, detail field, attachment card,
 * contact field, submit. Every value and callback is passed in, so the caller owns all state and
 * decides canSubmit.
 */
@Composable
private fun SupportForm(
    icon: ImageVector,
    eyebrow: String,
    title: String,
    subtitle: String,
    categories: List<String>,
    selectedCategory: String,
    onCategoryChange: (String) -> Unit,
    detail: String,
    onDetailChange: (String) -> Unit,
    detailLabel: String,
    detailPlaceholder: String,
    contact: String,
    onContactChange: (String) -> Unit,
    onBack: () -> Unit,
    onAttach: () -> Unit,
    attachmentLabel: String,
    attachHint: String,
    submitText: String,
    canSubmit: Boolean,
    onSubmit: () -> Unit
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = pageHorizontalPadding,
            top = 16.dp,
            end = pageHorizontalPadding,
            bottom = 34.dp
        ),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        item {
            SupportHeader(icon, eyebrow, title, subtitle, onBack)
        }
        item {
            ChoiceSection("问题类型", categories, selectedCategory, onCategoryChange)
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
                FormSectionTitle(detailLabel)
                // The detail box starts five lines tall and scrolls inside itself after nine.
                SupportTextField(detail, onDetailChange, detailPlaceholder, minLines = 5, maxLines = 9)
            }
        }
        item {
            // This card only forwards taps to onAttach and shows no attachments itself.
            AttachmentCard(attachmentLabel, attachHint, onAttach)
        }
        item {
            // The contact field has no label and is limited to one visible line; the placeholder
            // names the accepted formats.
            SupportTextField(
                contact,
                onContactChange,
                "字母、数字、邮箱或手机号",
                minLines = 1,
                maxLines = 1
            )
        }
        item {
            SubmitButton(submitText, canSubmit, onSubmit)
        }
    }
}

/**
 * Top row puts the back button and an icon tile at opposite edges; the title block sits under it.
 */
@Composable
internal fun SupportHeader(
    icon: ImageVector,
    eyebrow: String,
    title: String,
    subtitle: String,
    onBack: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            RoundIconButton(Icons.AutoMirrored.Outlined.ArrowBack, "返回", onBack)
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFF241D3A), Color(0xFF142529))))
                    .border(1.dp, proBorderGradient(), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, null, Modifier.size(21.dp), tint = cyan)
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // RoundedCornerShape(50) means 50 percent corners, so this 30 by 3 dp bar renders as a
            // pill-shaped gradient accent above the title.
            Box(
                modifier = Modifier
                    .size(width = 30.dp, height = 3.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Brush.horizontalGradient(listOf(cyan, Color(0xFF8EF0D5))))
            )
            Text(title, style = MaterialTheme.typography.headlineLarge, color = paperWhite)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = mutedWhite)
        }
    }
}

/**
 * Titled single-select list; an option counts as selected when it equals the selected string
 * exactly.
 */
@Composable
internal fun ChoiceSection(
    title: String,
    options: List<String>,
    selected: String,
    onSelected: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
        FormSectionTitle(title)
        // A LazyRow scrolls options horizontally instead of wrapping them like the FlowRow in
        // LanhuFeedbackTypes.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(options) { option ->
                AppPill(
                    text = option,
                    selected = option == selected,
                    onClick = { onSelected(option) }
                )
            }
        }
    }
}

/**
 * Gradient card with an icon beside a title and a value line, both top-aligned.
 */
@Composable
private fun InfoCard(icon: ImageVector, title: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.linearGradient(listOf(Color(0xFF18162A), Color(0xFF102126))),
                RoundedCornerShape(20.dp)
            )
            .border(1.dp, proBorderGradient(), RoundedCornerShape(20.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = cyan)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.labelLarge, color = paperWhite)
            Text(value, style = MaterialTheme.typography.bodySmall, color = mutedWhite)
        }
    }
}

@Composable
internal fun FormSectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, color = paperWhite)
}

/**
 * Outlined field with the same container color focused or not, so focus shows only as the border
 * turning cyan.
 */
@Composable
internal fun SupportTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    minLines: Int,
    maxLines: Int
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, style = MaterialTheme.typography.bodyMedium, color = dimWhite) },
        minLines = minLines,
        maxLines = maxLines,
        shape = RoundedCornerShape(18.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = paperWhite,
            unfocusedTextColor = paperWhite,
            focusedContainerColor = inkSurface,
            unfocusedContainerColor = inkSurface,
            focusedBorderColor = cyan,
            unfocusedBorderColor = inkLine,
            cursorColor = cyan
        )
    )
}

/**
 * The whole card is clickable, because clickable comes before padding and so covers the padded
 * area too.
 */
@Composable
internal fun AttachmentCard(
    title: String,
    hint: String,
    onAttach: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(listOf(Color(0xFF18161F), Color(0xFF111116))),
                RoundedCornerShape(20.dp)
            )
            .border(
                1.dp,
                Brush.linearGradient(listOf(inkLine, violet.copy(alpha = 0.24f))),
                RoundedCornerShape(20.dp)
            )
            .clickable(onClick = onAttach)
            .padding(17.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Outlined.AddPhotoAlternate, null, Modifier.size(25.dp), tint = cyan)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = paperWhite)
            Text(hint, style = MaterialTheme.typography.bodySmall, color = mutedWhite)
        }
        Text("＋", style = MaterialTheme.typography.headlineSmall, color = paperWhite)
    }
}

/**
 * Thin wrapper that leaves ProActionButton's color and height at its defaults, unlike the feedback
 * screen's custom ones.
 */
@Composable
internal fun SubmitButton(text: String, enabled: Boolean, onSubmit: () -> Unit) {
    ProActionButton(
        text = text,
        onClick = onSubmit,
        enabled = enabled
    )
}
