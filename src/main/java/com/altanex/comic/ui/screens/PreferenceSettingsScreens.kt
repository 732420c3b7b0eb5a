/*
 * The quality and language pages opened from the settings hub. Both keep their values in the
 * virtual session's settings on this device: the quality page stores the chosen quality under
 * "quality" as soon as a card is picked, and its Wi-Fi switch stores "wifiOnly"; the language page
 * stores the picked language under "language" when 完成 is pressed, then goes back. The build has
 * only Simplified Chinese text, so that is the one language offered.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.ProCard
import com.altanex.comic.ui.components.pageHorizontalPadding
import com.altanex.comic.ui.theme.inkBlack
import kotlinx.coroutines.flow.drop

/** The quality shown as chosen when none has been stored yet: the first of the two cards. */
internal const val DEFAULT_QUALITY = "480P"

/** The one language this build has text for. */
internal const val DEFAULT_LANGUAGE = "简体中文"

@Composable
fun QualitySettingsScreen(onBack: () -> Unit) {
    val session = VirtualSession.get(LocalContext.current)
    val quality = remember { mutableStateOf(session.settings["quality"] ?: DEFAULT_QUALITY) }
    // Each pick after the first composition is stored; opening the page stores nothing.
    LaunchedEffect(session) {
        snapshotFlow { quality.value }.drop(1).collect { session.setting("quality", it) }
    }
    Column(Modifier.fillMaxSize().background(inkBlack).testTag("quality-settings")) {
        DetailTopBar("画质设置", onBack)
        LazyColumn(
            contentPadding = PaddingValues(start = pageHorizontalPadding, end = pageHorizontalPadding, bottom = 24.dp),
        ) {
            item { with(QualityOptionItem(quality)) { invoke() } }
            item { with(WifiOnlyOptionItem(session.settings["wifiOnly"] == "true", session)) { invoke() } }
        }
    }
}

@Composable
fun LanguageSettingsScreen(onBack: () -> Unit) {
    val session = VirtualSession.get(LocalContext.current)
    val language = remember { mutableStateOf(session.settings["language"] ?: DEFAULT_LANGUAGE) }
    val onSaved = remember(session, onBack) { { picked: String -> session.setting("language", picked); onBack() } }
    LazyColumn(
        Modifier.fillMaxSize().background(inkBlack).testTag("language-settings"),
        contentPadding = PaddingValues(start = pageHorizontalPadding, end = pageHorizontalPadding, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { LanguageSettingsTopBar(onBack, onSaved, language)(this) }
        item {
            ProCard(onClick = { language.value = DEFAULT_LANGUAGE }) {
                QualityOptionDetails(Triple(DEFAULT_LANGUAGE, "zh-CN", "应用界面与提示文字"), language)
            }
        }
        item(content = LanguageNotice)
    }
}
