/*
 * Small pieces of the settings pages: the page colour, section gaps, the profile picture preview
 * of a settings row, the bio value, the route helpers of the profile and policy rows, the quality
 * and Wi-Fi options, the help center's FAQ toggle and answer, and the account text field colours.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.dimWhite
import com.altanex.comic.ui.theme.inkBlack
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.inkSurface
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/** Background of the settings page and its rows. */
internal val settingsPageBackground = inkBlack

/** Space between groups of settings rows. */
@Composable
fun SectionGap() {
    Spacer(Modifier.fillMaxWidth().height(10.dp))
}

/**
 * A profile picture: server media for a "/api/client/media/" path, a local picture for any other
 * non-blank url, or the fallback text on a plain tile.
 */
@Composable
fun ProfileImage(url: String, kind: String, fallback: String, modifier: Modifier = Modifier, shape: Shape) {
    Box(modifier.clip(shape).background(inkSurface), contentAlignment = Alignment.Center) {
        when {
            url.startsWith("/api/client/media/") -> ServerMediaPreview(url.substringAfterLast('/'), false, Modifier.fillMaxSize())
            url.isNotBlank() -> AssetPreview(LocalAsset(-1, url, kind), Modifier.fillMaxSize())
            else -> Text(fallback, color = mutedWhite, fontSize = 14.sp)
        }
    }
}

/** The bio value of a settings row, or a placeholder when blank. */
@Composable
fun SettingsBioContent(bio: String) {
    Text(bio.ifBlank { "暂无简介" }, color = mutedWhite, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Opens the profile editor at section; with no section, the account page. */
internal fun settingsScreenEdit(onEditProfile: (String) -> Unit, onAccount: () -> Unit, section: String) {
    if (section.isNotBlank()) onEditProfile(section) else onAccount()
}

/** [settingsScreenEdit] as a click action. */
internal fun SettingsScreenEdit(onEditProfile: (String) -> Unit, onAccount: () -> Unit, destination: String): () -> Unit =
    { settingsScreenEdit(onEditProfile, onAccount, destination) }

/** Opens one policy by title, or the policies page when no single-policy route is given. */
internal fun settingsScreenPolicy(onPolicy: ((String) -> Unit)?, onPolicies: () -> Unit, title: String) {
    if (onPolicy != null) onPolicy(title) else onPolicies()
}

/** One quality option: its name, label and description, marked when selected. */
@Composable
fun QualityOptionDetails(qualityParts: Triple<String, String, String>, qualityState: MutableState<String>) {
    val selected = qualityState.value == qualityParts.first
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${qualityParts.first}  ${qualityParts.second}", color = if (selected) cyan else paperWhite, fontSize = 15.sp)
            Text(qualityParts.third, color = mutedWhite, fontSize = 12.sp)
        }
        if (selected) Text("✓", color = cyan, fontSize = 16.sp)
    }
}

/** An icon, a title with a detail line, and a switch. */
@Composable
fun PrivacySwitch(icon: ImageVector, title: String, detail: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), tint = mutedWhite)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = paperWhite, fontSize = 14.sp)
            Text(detail, color = dimWhite, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        }
        Switch(checked = checked, onCheckedChange = onChecked)
    }
}

/** Opens the FAQ item's answer, or closes it when it is the open one. */
internal class HelpCenterToggle(
    private val item: FaqItem,
    private val expanded: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = if (expanded.value == item.question) "" else item.question
    }
}

/** The answer of an open FAQ item. */
@Composable
internal fun HelpCenterAnswer(item: FaqItem) {
    Text(item.answer, Modifier.padding(top = 8.dp), color = mutedWhite, fontSize = 13.sp, lineHeight = 20.sp)
}

/** Colours of the dark account text fields. */
@Composable
fun accountFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = paperWhite,
    unfocusedTextColor = paperWhite,
    focusedBorderColor = cyan,
    unfocusedBorderColor = inkLine,
    cursorColor = cyan,
    focusedContainerColor = Color.Transparent,
    unfocusedContainerColor = Color.Transparent,
)
