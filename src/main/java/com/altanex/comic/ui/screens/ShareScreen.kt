/*
 * The local share page (SHARE) for one work of the LocalWorkspace: it holds the state the share
 * sheet (ShareScreenContent) and its action rows share (preparing, exporting, deleting, the
 * pending review), and answers the two flags the rows only raise: exporting opens the gallery
 * export of the work, deleting asks before the work is deleted and the page left.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.ui.components.ExportAssetsDialog

/** The share sheet of work [assetId]; [preview] is the publish preview form with the community entry. */
@Composable
fun ShareScreen(
    assetId: Int,
    onBack: () -> Unit,
    onPublish: (Int) -> Unit,
    onToast: (String) -> Unit,
    preview: Boolean = false,
) {
    val context = LocalContext.current
    val workspace = remember { LocalWorkspace.get(context) }
    val server = remember { ServerSession.get(context) }
    val scope = rememberCoroutineScope()
    val asset = workspace.assets.firstOrNull { it.id == assetId && !it.deleted }
    val preparing = remember { mutableStateOf(false) }
    val exporting = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val pendingReview = remember { mutableStateOf<AssetShareRequest?>(null) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        ShareScreenContent(asset, onBack, preview, preparing, exporting, onPublish, onToast, scope, context, server, pendingReview, deleting)
    }
    if (exporting.value && asset != null) ExportAssetsDialog(listOf(asset), onDismiss = { exporting.value = false })
    if (deleting.value && asset != null) {
        AlertDialog(
            onDismissRequest = { deleting.value = false },
            title = { Text("删除作品？") },
            text = { Text("删除后作品将从创作库和社区移除。") },
            confirmButton = {
                TextButton(onClick = {
                    deleting.value = false
                    workspace.delete(setOf(asset.id))
                    onBack()
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleting.value = false }) { Text("取消") } },
        )
    }
}
