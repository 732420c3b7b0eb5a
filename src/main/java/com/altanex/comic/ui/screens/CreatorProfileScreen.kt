/*
 * The local creator page (CREATOR_PROFILE): the page state CreatorProfileContent reads and writes
 * (tab, more menu, share sheet and its notice, block confirmation), the creator's published works
 * from the LocalWorkspace, and the block confirmation dialog. The user's own nickname shows the
 * user's own published works.
 */
package com.altanex.comic.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.model.demoArtworks
import com.altanex.comic.ui.theme.InkBlack

/** The page of [author]; a tapped work's id goes to onOpenWork. */
@Composable
fun CreatorProfileScreen(author: String, onBack: () -> Unit, onOpenWork: (Int) -> Unit) {
    // Each value below is read again on every recomposition; only the workspace is remembered once
    // per screen.
    val context = LocalContext.current
    val workspace = remember { LocalWorkspace.get(context) }
    val own = author == VirtualSession.get(context).nickname
    // Keyed on author and saved, so the tab survives recreation but resets to "已发布" when a
    // different creator is shown.
    val tab = rememberSaveable(author) { mutableStateOf("已发布") }
    // These four page states are remembered but not saved, so a recreation closes the menu, sheet,
    // notice and dialog.
    val menu = remember { mutableStateOf(false) }
    val showBlockConfirm = remember { mutableStateOf(false) }
    val shareNotice = remember { mutableStateOf("") }
    val shareSheet = remember { mutableStateOf(false) }
    // A blocked author's page shows no works at all, whatever the workspace holds.
    val blocked = author in workspace.blockedAuthors
    // Keeps undeleted, published assets; on one's own page only assets marked mine count,
    // otherwise only others' assets with this exact author, e.g. a mine asset by "A" is hidden on
    // A's page.
    val works = if (blocked) emptyList() else workspace.assets.filter { !it.deleted && it.published && if (own) it.mine else !it.mine && it.author == author }
    Box(Modifier.fillMaxSize().background(InkBlack).testTag("creator-profile")) {
        // authorIndex is -1 when no demo artwork has this author; onShare closes the sheet before
        // opening the system chooser.
        CreatorProfileContent(
            onBack = onBack,
            menu = menu,
            blocked = blocked,
            showBlockConfirm = showBlockConfirm,
            shareNotice = shareNotice,
            shareSheet = shareSheet,
            authorIndex = demoArtworks.indexOfFirst { it.author == author },
            author = author,
            followed = author in workspace.followedAuthors,
            workspace = workspace,
            tab = tab,
            works = works,
            onOpenWork = onOpenWork,
            onShare = {
                shareSheet.value = false
                val text = "在 AltaNex 看看创作者「$author」的作品"
                context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "分享主页"))
            },
        )
    }
    // The dialog sits outside the Box so it overlays the whole page; confirming calls
    // workspace.block before closing, while dismiss or cancel only closes it.
    if (showBlockConfirm.value) {
        AlertDialog(
            onDismissRequest = { showBlockConfirm.value = false },
            title = { Text("屏蔽该作者？") },
            text = { Text("屏蔽后将不再看到 $author 的作品和评论。") },
            confirmButton = { TextButton(onClick = { workspace.block(author); showBlockConfirm.value = false }) { Text("屏蔽") } },
            dismissButton = { TextButton(onClick = { showBlockConfirm.value = false }) { Text("取消") } },
        )
    }
}
