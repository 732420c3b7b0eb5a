/*
 * Builds a lazy-list item that lays out three profile counters side by side (followers, following,
 * likes), each in an equal-width clickable column. Counts come from the server profile when the
 * server session is enabled, and otherwise from the local workspace.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/**
 * 粉丝/关注/获赞卡片 —— 点任一格回调 onConnections。
 * 未启用服务端时，关注数取本地关注的作者数，其余为 0。
 */
internal fun ProfileStatsItem(
    server: ServerSession,
    workspace: LocalWorkspace,
    onConnections: (String) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top,
    ) {
        // If the server is enabled but no profile has loaded yet, the elvis falls back to 0.
        val fansValue = if (server.enabled) server.profile?.optInt("followers") ?: 0 else 0
        // Only this count has a local fallback: with the server disabled, 5 followed authors shows
        // 5, while the other two counters stay 0.
        val watchingValue = if (server.enabled) server.profile?.optInt("following") ?: 0 else workspace.followedAuthors.size
        val likedValue = if (server.enabled) server.profile?.optInt("likes") ?: 0 else 0
        // List order fixes the left-to-right order. On click, "已关注" is sent to onConnections as
        // "关注", while "粉丝" and "已获赞" pass through unchanged.
        listOf("粉丝" to fansValue, "已关注" to watchingValue, "已获赞" to likedValue).forEach { (label, value) ->
            Column(
                modifier = Modifier
                    .weight(1f)                       // 3 格均分
                    .clickable { onConnections(if (label == "已关注") "关注" else label) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(value.toString(), color = paperWhite, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp)
                Text("$label ›", color = mutedWhite, fontSize = 12.sp, lineHeight = 16.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }
    }
}
