/*
 * Saves local assets to the gallery behind a status dialog, and shows a single export's status
 * over a preview. ExportAssetsDialog starts ExportAssetsCoroutine once, for the signed-in account
 * captured when the dialog opens, and cancels it when the dialog leaves composition. With
 * onStatus the caller draws the progress itself (see SingleExportStatusOverlay) and the dialog
 * appears only to report a failure; without it the dialog shows the progress, success and failure
 * cards of ExportStatusBoxContent.
 */
package com.altanex.comic.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.altanex.comic.media.ExportAccountIdentity
import com.altanex.comic.media.ExportMembershipAccess
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.screens.CreationLoadingIndicator
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.PaperWhite
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/** Stores an export's per-item progress fraction. */
internal fun setExportAssetsDialogProgress(progress: MutableFloatState, value: Float) {
    progress.floatValue = value
}

/** The "确定" pill that closes a finished or failed export card. */
@Composable
internal fun ExportStatusConfirmButton(onDismiss: () -> Unit) {
    Box(
        Modifier
            .widthIn(min = 92.dp)
            .heightIn(min = 37.dp)
            .clip(RoundedCornerShape(50))
            .background(proAccentGradient())
            .clickable(role = Role.Button, onClick = onDismiss)
            .testTag("export-status-confirm"),
        contentAlignment = Alignment.Center,
    ) {
        Text("确定", color = InkBlack, fontSize = 14.sp, lineHeight = 21.sp)
    }
}

/**
 * Saves assets to the gallery one by one. onStatus, when given, receives the overall progress
 * (completed items plus the current item's fraction, over the item count) and the finished flag.
 * Cancelling stops the export and calls onDismiss, as does confirming a finished or failed card.
 */
@Composable
internal fun ExportAssetsDialog(
    assets: List<LocalAsset>,
    onStatus: ((SingleExportStatus?) -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val progress = remember { mutableFloatStateOf(0f) }
    val completed = remember { mutableIntStateOf(0) }
    val finished = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val job = remember { mutableStateOf<Job?>(null) }
    LaunchedEffect(Unit) {
        job.value = scope.launch {
            try {
                val request = GalleryExportRequest(
                    identity = ExportAccountIdentity.capture(context),
                    membership = ExportMembershipAccess.unpaid(context),
                    watermark = null,
                    reviewUpload = false,
                )
                ExportAssetsCoroutine(assets, request, context, null to null, scope, progress, completed, finished, error).run()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                error.value = failure.message ?: "保存失败，请重试"
            }
        }
    }
    DisposableEffect(Unit) { JobCancelOnDispose(job) }
    if (onStatus != null) {
        LaunchedEffect(progress.floatValue, completed.intValue, finished.value) {
            val total = assets.size.coerceAtLeast(1)
            onStatus(SingleExportStatus((completed.intValue + progress.floatValue) / total, finished.value))
        }
    }
    if (onStatus == null || !error.value.isNullOrBlank()) {
        val cancel = {
            job.value?.cancel()
            onDismiss()
        }
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
        ) {
            BoxWithConstraints(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).testTag("export-assets-dialog"),
                contentAlignment = Alignment.TopCenter,
            ) {
                with(ExportStatusBoxContent(finished.value, error.value.orEmpty(), cancel, onDismiss, completed.intValue, assets.size)) {
                    invoke()
                }
            }
        }
    }
}

/**
 * Covers a preview with one export's status: a spinner and percentage while saving, then a check
 * with a confirm pill that calls onDismiss.
 */
@Composable
internal fun SingleExportStatusOverlay(status: SingleExportStatus, onDismiss: () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .testTag("single-export-status"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (status.finished) {
                Box(
                    Modifier.size(27.dp).background(Color(0xFF00CE35), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.Check, null, Modifier.size(22.dp), tint = Color.White)
                }
                Text("保存成功", color = PaperWhite, fontSize = 14.sp, lineHeight = 21.sp)
                ExportStatusConfirmButton(onDismiss)
            } else {
                CreationLoadingIndicator(Modifier.size(30.dp))
                Text(
                    "保存中 ${(status.progress.coerceIn(0f, 1f) * 100).toInt()}%",
                    color = PaperWhite,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
            }
        }
    }
}
