/*
 * Shows one card with a switch for saving cloud originals only over Wi-Fi. The switch shows the
 * wifiOnly value passed in, and a toggle stores the new value as the text "true" or "false" under
 * the "wifiOnly" session setting.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.ProCard

internal class WifiOnlyOptionItem(
    private val wifiOnly: Boolean,
    private val session: VirtualSession,
) {
    @Composable
    operator fun LazyItemScope.invoke() {

        ProCard {
            PrivacySwitch(
                Icons.Outlined.Storage,
                "仅 Wi-Fi 保存云端原文件",
                "保存云端原文件时仅使用 Wi-Fi，预览不受限制",
                wifiOnly,
                onChecked = remember(session) { { session.setting("wifiOnly", it.toString()) } },
            )
        }
    }
}
