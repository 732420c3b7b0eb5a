/*
 * Shows one server media item, chosen by id, on a black screen, with a top bar for going back and
 * for switching to full screen. A single remembered fullScreen flag drives both layouts. When the
 * flag is false, the Scaffold shows the bar and pads the preview below it. When it is true, the
 * bar is removed and a Dialog draws a second preview across the whole window. System back, the
 * dialog's dismiss and its own back button all clear the flag first, so only a back press outside
 * full screen reaches onBack.
 */
package com.altanex.comic.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.ui.theme.inkBlack
import com.altanex.comic.ui.theme.inkFog

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudMediaDetailScreen(
    workspace: LocalWorkspace,
    id: String?,
    privatePreview: Boolean,
    onBack: () -> Unit
) {
    // Kept with remember, so the flag survives recomposition but starts as false again whenever
    // the screen re-enters composition.
    var fullScreen by remember { mutableStateOf(false) }
    // Back is consumed in two steps. With full screen on, the first press only returns to the
    // normal view, and a second press calls onBack.
    BackHandler {
        if (fullScreen) fullScreen = false else onBack()
    }
    // Zero contentWindowInsets keeps system-bar insets out of the Scaffold padding. The content
    // applies safeDrawingPadding itself, and in full screen it drops the Scaffold padding
    // entirely.
    Scaffold(
        containerColor = inkBlack,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            if (!fullScreen) {
                CenterAlignedTopAppBar(
                    title = { Text("创作作品", color = inkFog) },
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = inkFog) }
                    },
                    actions = {
                        IconButton(onClick = { fullScreen = true }) { Icon(Icons.Outlined.Fullscreen, "全屏", tint = inkFog) }
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = inkBlack)
                )
            }
        }
    ) { padding ->
        BoxWithConstraints(Modifier.fillMaxSize().padding(if (fullScreen) PaddingValues(0.dp) else padding).background(inkBlack).safeDrawingPadding()) {
            // id must be non-null, since id!! throws NullPointerException during composition
            // otherwise. The token and server URL come from workspace.session and are null when
            // there is no session.
            ServerMediaPreview(
                id!!,
                fit = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
                durationLabel = true,
                loadFullAsset = true,
                privateCloudAccess = privatePreview,
                mediaAuthToken = workspace.session?.token,
                mediaBaseUrl = workspace.session?.serverUrl
            )
        }
    }
    // The dialog is composed alongside the Scaffold rather than replacing it, so the normal-view
    // preview stays composed underneath. usePlatformDefaultWidth = false lets the dialog span the
    // full window width.
    if (fullScreen) {
        Dialog(
            onDismissRequest = { fullScreen = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Box(
                modifier = Modifier.fillMaxSize().background(inkBlack).safeDrawingPadding()
            ) {
                ServerMediaPreview(
                    id!!,
                    false,
                    Modifier.fillMaxSize(),
                    loadFullAsset = true,
                    fit = ContentScale.Fit,
                    privateCloudAccess = privatePreview
                )
                // Declared after the preview, so the Box draws it on top in the top-start corner.
                // It only clears the flag and never calls onBack.
                IconButton(
                    onClick = { fullScreen = false },
                    modifier = Modifier.align(Alignment.TopStart)
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.White)
                }
            }
        }
    }
}
