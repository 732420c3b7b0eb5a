/*
 * Full-screen fallback page with a top bar that offers back navigation, plus a muted message
 * saying the service is temporarily unavailable and to retry later.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.theme.mutedWhite

@Composable
fun ServiceUnavailableScreen(onBack: () -> Unit) {
    // Fills the screen with 18 dp padding and carries the service-unavailable test tag so UI tests
    // can find it. Content stacks from the top-left.
    Column(
        modifier = Modifier.fillMaxSize().padding(18.dp).testTag("service-unavailable"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DetailTopBar("暂不可用", onBack)
        Text("服务暂不可用，请稍后重试", modifier = Modifier.padding(top = 24.dp), color = mutedWhite)
    }
}
