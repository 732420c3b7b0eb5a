/*
 * Draws a full-screen picker for choosing reference assets for generation, plus an optional panel
 * for adding new assets into groups and, outside Seedream, for starting identity verification. The
 * composable only reads shared state holders and writes simple UI choices into them, such as the
 * selected filter, the chosen group or media, and delete targets. Every network step is wrapped in
 * runAction, which hands the block and all shared state to one `action` helper. The selection
 * itself is never stored here: each change builds a new list and passes it to onChange, and the
 * caller sends the updated `selected` back on the next composition.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.ArkAssetAvailability
import com.altanex.comic.model.ArkAssetReference
import com.altanex.comic.ui.components.LanhuBackdrop
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.inkSurface
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.UUID

/**
 * Holds every piece of dialog state as a constructor argument so the large layout in invoke can
 * reach it without threading parameters through nested lambdas. Plain values such as `selected`,
 * `filter` and `seedream` are fixed for this instance, so a change to them only shows up when the
 * caller builds the dialog again. The MutableState holders are read during composition, so writes
 * to them from jobs or taps redraw the layout.
 */
internal class ArkAssetPickerDialogContent(
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val selected: List<ArkAssetReference>,
    private val seedream: Boolean,
    private val seedreamPublicImages: Boolean,
    private val error: MutableState<String>,
    private val jobs: CoroutineScope,
    private val server: ServerSession,
    private val identity: String,
    private val rows: MutableState<List<JSONObject>>,
    private val total: MutableIntState,
    private val page: MutableIntState,
    private val loaded: MutableState<Boolean>,
    private val settings: MutableState<JSONObject>,
    private val settingsLoaded: MutableState<Boolean>,
    private val groups: MutableState<List<JSONObject>>,
    private val groupTotal: MutableIntState,
    private val groupPage: MutableIntState,
    private val media: MutableState<List<JSONObject>>,
    private val mediaPage: MutableIntState,
    private val mediaMore: MutableState<Boolean>,
    private val deleteTarget: MutableState<JSONObject?>,
    private val deleteGroup: MutableState<JSONObject?>,
    private val notice: MutableState<String>,
    private val filter: String,
    private val selectedFilter: MutableState<String>,
    private val showAssetManagement: Boolean,
    private val editor: MutableState<Boolean>,
    private val groupId: MutableState<String>,
    private val groupName: MutableState<String>,
    private val groupRequest: String,
    private val assetName: MutableState<String>,
    private val mediaId: MutableState<String>,
    private val context: Context,
    private val mediaUri: MutableState<String>,
    private val assetRequest: String,
    private val verificationRequest: MutableState<String>,
    private val verification: MutableState<String>,
    private val verificationUrl: MutableState<String>,
    private val referenceLimits: Map<String, Int>,
    private val onChange: (List<ArkAssetReference>) -> Unit,
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val mediaSelectionKey: MutableState<String>,
) {
    // Runs a background job through the dialog's shared action, which owns busy and error handling.
    internal fun runAction(block: suspend () -> Unit) {
        // Arguments go in by position, and several of them share a type (many MutableIntState and
        // MutableState<List<JSONObject>>). If this order drifts from action's parameter list, the
        // code can still compile while pages, totals or lists end up written into the wrong
        // holders.
        action(
            jobs,
            busy,
            error,
            identity,
            server,
            rows,
            total,
            page,
            loaded,
            settings,
            settingsLoaded,
            groups,
            groupTotal,
            groupPage,
            media,
            mediaPage,
            mediaMore,
            deleteTarget,
            deleteGroup,
            notice,
            block,
        )
    }

    // Invoking the instance draws the whole sheet: a fixed header row, a filter and refresh row,
    // status lines, then one scrolling column with the asset rows, paging and the management
    // panel. Nearly every control is disabled while `busy` is true, so only one runAction job is
    // started from here at a time.
    @Composable
    operator fun invoke() {
        DarkSheetSystemBars()
        Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            LanhuBackdrop()
            // safeDrawingPadding comes before padding, so the 16dp gap is added inside the
            // system-bar and cutout insets rather than overlapping them.
            Column(
                modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row {
                    Text(
                        text = "火山方舟素材库",
                        modifier = Modifier.weight(1f),
                        color = paperWhite,
                        fontSize = 20.sp,
                    )
                    // Dismiss is blocked while a job runs, so the dialog cannot close halfway
                    // through a request. The label counts the current selection: with two assets
                    // chosen it reads "完成 2", and with none it offers plain close.
                    TextButton(
                        onClick = onDismiss,
                        enabled = !busy.value,
                    ) {
                        Text(text = if (selected.isEmpty()) "关闭" else "完成 ${selected.size}", color = paperWhite)
                    }
                }
                Row {
                    // In Seedream mode without public images there is nothing to switch between,
                    // so a fixed "my images" label replaces the toggle buttons.
                    if (seedream && !seedreamPublicImages) {
                        Text(
                            text = "我的图片",
                            modifier = Modifier.align(Alignment.CenterVertically),
                            color = cyan,
                        )
                    } else {
                        // The pairs are (filter value, label). Seedream lists PRIVATE first and
                        // the other mode lists PUBLIC first, which only changes the button order.
                        val options =
                            if (seedream) {
                                listOf("PRIVATE" to "我的图片", "PUBLIC" to "公共图片")
                            } else {
                                listOf("PUBLIC" to "公共", "PRIVATE" to "我的")
                            }
                        for ((value, label) in options) {
                            // A tap only writes selectedFilter. The highlight below compares
                            // against the `filter` argument, so the cyan colour moves only after
                            // the caller passes the new filter back in.
                            TextButton(
                                onClick = { selectedFilter.value = value },
                                enabled = !busy.value,
                            ) {
                                Text(
                                    text = label,
                                    color =
                                        if (filter == value) {
                                            cyan
                                        } else {
                                            paperWhite
                                        },
                                )
                            }
                        }
                    }
                    TextButton(
                        onClick = {
                            runAction {
                                // The refresh passes the current filter together with the paging,
                                // settings and row holders that the list, pager and availability
                                // banner read, so whatever the job writes into them appears on the
                                // next redraw.
                                ArkAssetLoadTask(seedream, server, filter, identity, page, settings, settingsLoaded, rows, total, loaded)()
                            }
                        },
                        enabled = !busy.value,
                    ) {
                        Text(text = "刷新", color = cyan)
                    }
                }
                if (error.value.isNotBlank()) {
                    Text(
                        text = error.value,
                        color = coral,
                        fontSize = 12.sp,
                    )
                }
                if (notice.value.isNotBlank()) {
                    Text(
                        text = notice.value,
                        color = cyan,
                        fontSize = 12.sp,
                    )
                }
                // Waiting for settingsLoaded keeps the banner hidden while settings are still
                // loading. Before that, optBoolean on the JSON object returns false for the
                // missing key, and the banner would flash up.
                if (settingsLoaded.value && !settings.value.optBoolean("enabled")) {
                    Text(
                        text = "素材服务暂未开启，库存可查看，当前不能用于生成",
                        color = mutedWhite,
                        fontSize = 12.sp,
                    )
                }
                // weight(1f) gives this column the height left below the header, and only this
                // column scrolls, so the title, filter row and messages stay in place.
                Column(
                    modifier =
                        Modifier.weight(1f)
                            .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The empty message needs all four conditions so it does not show before the
                    // first load, during a reload, or next to an error that already explains why
                    // there are no rows.
                    if (loaded.value && rows.value.isEmpty() && !busy.value && error.value.isBlank()) {
                        Text(
                            text =
                                if (seedream && filter == "PUBLIC") {
                                    "暂无可用于图生图的公共图片。"
                                } else if (seedream) {
                                    "暂无可用于图生图的图片，可将已审核的本人图片入库。"
                                } else {
                                    "暂无素材"
                                },
                            color = mutedWhite,
                        )
                    }
                    // Each row is a raw JSONObject read with opt* getters. A missing key yields a
                    // default instead of throwing, so a partial row still renders.
                    for (row in rows.value) {
                        val assetId = row.optString("id")
                        val referenceType = row.optString("type")
                        // Selection is matched by asset id only, so the same asset can never
                        // appear twice in the list sent to onChange.
                        val currentSelected = selected.any { item -> item.id == assetId }
                        // A type absent from referenceLimits gets limit 0. That disables selecting
                        // it entirely, because both the enabled check and the label require limit
                        // > 0.
                        val limit = referenceLimits[referenceType] ?: 0
                        // Availability depends on the global enabled switch in settings as well as
                        // the row's own status, operation state and type. Turning the service off
                        // therefore makes every unselected row unselectable.
                        val selectable =
                            ArkAssetAvailability.selectable(
                                settings.value.optBoolean("enabled"),
                                row.optString("status"),
                                row.optString("operationState"),
                                referenceType,
                            )
                        Column(
                            modifier =
                                Modifier.fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(inkSurface)
                                    .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Row {
                                // This reference exists only to feed the thumbnail. The reference
                                // added on selection is built separately, with a role and the
                                // row's groupId.
                                val preview =
                                    ArkAssetReference(
                                        assetId,
                                        "",
                                        row.optString("name"),
                                        referenceType,
                                        row.optString("previewUrl"),
                                    )
                                ArkReferencePreview(
                                    preview,
                                    Modifier.size(62.dp),
                                )
                                Column(
                                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                                ) {
                                    Text(text = row.optString("name"), color = paperWhite)
                                    Text(
                                        text =
                                            ArkAssetAvailability.typeLabel(referenceType) + " · " +
                                                ArkAssetAvailability.statusLabel(
                                                    row.optString("status"),
                                                    row.optString("operationState"),
                                                ),
                                        color = mutedWhite,
                                        fontSize = 11.sp,
                                    )
                                }
                            }
                            if (row.optString("errorMessage").isNotBlank()) {
                                Text(
                                    text = row.optString("errorMessage"),
                                    color = coral,
                                    fontSize = 11.sp,
                                )
                            }
                            Row {
                                TextButton(
                                    onClick = {
                                        // Ignore taps that belong to an account that is no longer signed in.
                                        if (identity == currentIdentity(server)) {
                                            if (currentSelected) {
                                                onChange(selected.filter { item -> item.id != assetId })
                                            } else if (selected.count { item -> item.type == referenceType } >= limit) {
                                                error.value =
                                                    "当前模型最多选择 $limit 个${ArkAssetAvailability.typeLabel(referenceType)}素材"
                                            } else {
                                                // The role follows the asset type. Any type other
                                                // than Video or Audio, including one not listed
                                                // here, is sent as an image reference.
                                                val role =
                                                    when (referenceType) {
                                                        "Video" -> "reference_video"
                                                        "Audio" -> "reference_audio"
                                                        else -> "reference_image"
                                                    }
                                                // A new list is built with the asset appended at the
                                                // end, so the existing order of the selection is
                                                // kept.
                                                onChange(
                                                    selected +
                                                        ArkAssetReference(
                                                            assetId,
                                                            role,
                                                            row.optString("name"),
                                                            referenceType,
                                                            row.optString("previewUrl"),
                                                            row.optString("groupId"),
                                                        ),
                                                )
                                            }
                                        }
                                    },
                                    modifier = Modifier.testTag("ark-asset-select-$assetId"),
                                    enabled = !busy.value && (currentSelected || selectable && limit > 0),
                                ) {
                                    Text(
                                        text =
                                            when {
                                                currentSelected -> "取消"
                                                selectable && limit > 0 -> "选择"
                                                else -> "不可选"
                                            },
                                        color = cyan,
                                    )
                                }
                                TextButton(
                                    onClick = {
                                        runAction {
                                            // The per-asset refresh also receives the list and
                                            // paging holders, which lets the job reload the
                                            // visible rows, not just the one asset.
                                            ArkAssetSyncTask(server, assetId, seedream, filter, identity, page, settings, settingsLoaded, rows, total, loaded)()
                                        }
                                    },
                                    enabled = !busy.value,
                                ) {
                                    Text(text = "刷新状态", color = paperWhite)
                                }
                                if (row.optBoolean("canDelete")) {
                                    TextButton(
                                        onClick = { deleteTarget.value = row },
                                        enabled = !busy.value,
                                    ) {
                                        Text(text = "删除", color = coral)
                                    }
                                }
                            }
                        }
                    }
                    // Each loaded page is treated as 30 rows. With 75 assets, page 2 gives 60 < 75
                    // and the button shows; page 3 gives 90, and it hides.
                    if (page.intValue * 30 < total.intValue) {
                        TextButton(
                            onClick = {
                                runAction {
                                    reloadAssets(seedream, server, filter, identity, page, settings, settingsLoaded, rows, total, loaded)
                                }
                            },
                            enabled = !busy.value,
                        ) {
                            Text(text = "加载更多", color = cyan)
                        }
                    }
                    if (showAssetManagement) {
                        TextButton(
                            onClick = {
                                editor.value = !editor.value
                                if (editor.value) {
                                    runAction {
                                        ArkAssetPickerLoadGroupsAndMedia(server, groupPage, identity, seedream, groups, groupTotal, groupId, mediaPage, media, mediaMore)()
                                    }
                                }
                            },
                            enabled = !busy.value,
                        ) {
                            Text(
                                text =
                                    if (editor.value) {
                                        "收起"
                                    } else if (seedream) {
                                        "图片入库"
                                    } else {
                                        "素材入库"
                                    },
                                color = cyan,
                            )
                        }
                    }
                    if (showAssetManagement && editor.value) {
                        // ifBlank falls back to the built-in hint when settings have no uploadHint
                        // or it is blank.
                        Text(
                            text =
                                settings.value.optString("uploadHint").ifBlank {
                                    "选择已审核的本人素材入库；授权完成前不能用于生成。"
                                },
                            color = mutedWhite,
                            fontSize = 12.sp,
                        )
                        OutlinedTextField(
                            value = groupName.value,
                            onValueChange = { value -> groupName.value = value },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                            label = { Text(text = "素材组名称") },
                        )
                        // Creating a group needs the server-side uploadEnabled switch and a
                        // non-blank name. The name holder goes to the job along with the group
                        // list and groupId.
                        TextButton(
                            onClick = {
                                runAction {
                                    ArkAssetPickerCreateGroup(server, groupRequest, groupName, identity, groupPage, seedream, groups, groupTotal, groupId)()
                                }
                            },
                            enabled =
                                !busy.value &&
                                    settings.value.optBoolean("uploadEnabled") &&
                                    groupName.value.isNotBlank(),
                        ) {
                            Text(text = "创建素材组", color = cyan)
                        }
                        for (group in groups.value) {
                            Column(
                                modifier =
                                    Modifier.fillMaxWidth()
                                        .background(inkSurface)
                                        .padding(8.dp),
                            ) {
                                // A group can only be chosen while groupReady accepts its
                                // operation state. Tapping writes just its id, which the submit
                                // check below looks up again in the loaded list.
                                TextButton(
                                    onClick = { groupId.value = group.optString("id") },
                                    enabled =
                                        !busy.value &&
                                            ArkAssetAvailability.groupReady(group.optString("operationState")),
                                ) {
                                    Text(
                                        text = group.optString("name"),
                                        color =
                                            if (groupId.value == group.optString("id")) {
                                                cyan
                                            } else {
                                                paperWhite
                                            },
                                    )
                                }
                                if (group.optString("errorMessage").isNotBlank()) {
                                    Text(
                                        text = group.optString("errorMessage"),
                                        color = coral,
                                        fontSize = 11.sp,
                                    )
                                }
                                // This notice compares against the literal "READY", while the
                                // button above asks groupReady, so the two rules are kept
                                // separately.
                                if (group.optString("operationState") != "READY") {
                                    Text(
                                        text = "素材组尚未就绪",
                                        color = mutedWhite,
                                        fontSize = 11.sp,
                                    )
                                }
                                Row {
                                    TextButton(
                                        onClick = {
                                            runAction {
                                                syncAndReloadGroups(server, group, groupPage, identity, seedream, groups, groupTotal, groupId)
                                            }
                                        },
                                        enabled = !busy.value,
                                    ) {
                                        Text(text = "刷新", color = paperWhite)
                                    }
                                    if (group.optBoolean("canDelete")) {
                                        TextButton(
                                            onClick = { deleteGroup.value = group },
                                            modifier = Modifier.testTag("ark-group-delete-${group.optString("id")}"),
                                            enabled = !busy.value,
                                        ) {
                                            Text(text = "删除", color = coral)
                                        }
                                    }
                                }
                            }
                        }
                        // Group paging uses the same 30-per-page rule as the asset list, applied
                        // to groupPage and groupTotal.
                        if (groupPage.intValue * 30 < groupTotal.intValue) {
                            TextButton(
                                onClick = {
                                    runAction {
                                        reloadGroups(server, groupPage, identity, seedream, groups, groupTotal, groupId)
                                    }
                                },
                                enabled = !busy.value,
                            ) {
                                Text(text = "更多素材组", color = cyan)
                            }
                        }
                        OutlinedTextField(
                            value = assetName.value,
                            onValueChange = { value -> assetName.value = value },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                            label = { Text(text = "素材名称") },
                        )
                        Row {
                            TextButton(
                                onClick = {
                                    picker.launch("image/*")
                                },
                                enabled = !busy.value,
                            ) {
                                Text(text = "选择图片", color = paperWhite)
                            }
                            if (!seedream) {
                                TextButton(
                                    onClick = {
                                        picker.launch("video/*")
                                    },
                                    enabled = !busy.value,
                                ) {
                                    Text(text = "选择视频", color = paperWhite)
                                }
                            }
                        }
                        // A non-blank mediaUri means a device file is pending. This is also the
                        // value canSubmit checks as the alternative to a cloud media id.
                        if (mediaUri.value.isNotBlank()) {
                            Text(
                                text = "已选择设备文件",
                                color = cyan,
                                fontSize = 12.sp,
                            )
                        }
                        Text(
                            text = "或选择现有云端媒体",
                            color = mutedWhite,
                            fontSize = 12.sp,
                        )
                        // Videos are only offered outside Seedream, which works with images alone.
                        val choices =
                            media.value.filter { item ->
                                item.optString("mime_type").startsWith("image/") ||
                                    !seedream && item.optString("mime_type").startsWith("video/")
                            }
                        for (item in choices) {
                            // Picking cloud media clears any device Uri, so at most one source is
                            // set when uploading. It also writes a new random key on every tap,
                            // even a repeat tap on the same item, so anything keyed on
                            // mediaSelectionKey sees a change.
                            TextButton(
                                onClick = {
                                    mediaId.value = item.optString("id")
                                    mediaUri.value = ""
                                    mediaSelectionKey.value = UUID.randomUUID().toString()
                                },
                                enabled = !busy.value,
                            ) {
                                Text(
                                    text = item.optString("original_name"),
                                    color =
                                        if (mediaId.value == item.optString("id")) {
                                            cyan
                                        } else {
                                            paperWhite
                                        },
                                )
                            }
                        }
                        // mediaMore is a flag, not a count, so the media list pages on whatever
                        // the last load reported rather than on a total.
                        if (mediaMore.value) {
                            TextButton(
                                onClick = {
                                    runAction {
                                        ArkAssetMediaLoadTask(server, mediaPage, identity, media, mediaMore)()
                                    }
                                },
                                enabled = !busy.value,
                            ) {
                                Text(text = "更多媒体", color = cyan)
                            }
                        }
                        // A ready group must be chosen, with a name and either a cloud or a device file.
                        val canSubmit =
                            !busy.value &&
                                settings.value.optBoolean("uploadEnabled") &&
                                groups.value.any { group ->
                                    group.optString("id") == groupId.value &&
                                        ArkAssetAvailability.groupReady(group.optString("operationState"))
                                } &&
                                assetName.value.isNotBlank() &&
                                (mediaId.value.isNotBlank() || mediaUri.value.isNotBlank())
                        Button(
                            onClick = {
                                runAction {
                                    // Both mediaId and mediaUri are passed, since either can hold
                                    // the source, along with the list holders so the job can
                                    // reload assets. notice is the holder the job can use to
                                    // report the result.
                                    submitAsset(
                                        server,
                                        context,
                                        assetRequest,
                                        mediaId,
                                        mediaUri,
                                        identity,
                                        groupId,
                                        assetName,
                                        notice,
                                        seedream,
                                        filter,
                                        page,
                                        settings,
                                        settingsLoaded,
                                        rows,
                                        total,
                                        loaded,
                                    )
                                }
                            },
                            enabled = canSubmit,
                        ) {
                            Text(text = if (busy.value) "处理中…" else "添加素材")
                        }
                        // Verification is only offered outside Seedream. Starting it also needs
                        // the realPersonEnabled setting.
                        if (!seedream) {
                            Text(
                                text = "本人肖像属于敏感个人信息，授权与人脸核验在火山方舟官方页面完成；应用根据服务器核验结果使用授权素材。",
                                color = mutedWhite,
                                fontSize = 11.sp,
                            )
                            TextButton(
                                onClick = {
                                    runAction {
                                        requestVerification(server, verificationRequest, identity, verification, verificationUrl, notice, context)
                                    }
                                },
                                enabled = !busy.value && settings.value.optBoolean("realPersonEnabled"),
                            ) {
                                Text(text = "开始真人认证", color = cyan)
                            }
                            // The open and complete buttons appear only once a verification value
                            // exists, so they cannot run before verification has been started.
                            if (verification.value.isNotBlank()) {
                                TextButton(
                                    onClick = {
                                        runAction {
                                            openVerification(context, verificationUrl)
                                        }
                                    },
                                    enabled = !busy.value,
                                ) {
                                    Text(text = "打开核验页面", color = cyan)
                                }
                                TextButton(
                                    onClick = {
                                        runAction {
                                            // Completion gets both the group holders and the asset
                                            // list holders, so the job can reload groups and
                                            // assets in the same action once the server reports
                                            // its result.
                                            completeVerification(
                                                server,
                                                verification,
                                                identity,
                                                notice,
                                                verificationUrl,
                                                verificationRequest,
                                                groupPage,
                                                seedream,
                                                groups,
                                                groupTotal,
                                                groupId,
                                                filter,
                                                page,
                                                settings,
                                                settingsLoaded,
                                                rows,
                                                total,
                                                loaded,
                                            )
                                        }
                                    },
                                    enabled = !busy.value,
                                ) {
                                    Text(text = "完成核验", color = cyan)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
