/*
 * Shows a horizontally scrolling strip of 60 dp thumbnails, one for each entry in the outputs JSON
 * array. Each thumbnail shows a local or preview asset when one is allowed, or else its 1-based
 * number. Tapping a thumbnail writes that output's key into selectedOutputKey. The highlight,
 * however, follows the index parameter, so the caller must turn the key back into an index. Taps
 * are turned off while exporting is true.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.generationOutputKey
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

import org.json.JSONArray

@Composable
internal fun CloudOutputPager(
    outputs: JSONArray,
    localResults: Map<Int, LocalAsset>,
    previewResults: Map<Int, LocalAsset>,
    index: Int,
    selectedOutputKey: MutableState<String>,
    revokedMedia: Set<String>,
    exporting: MutableState<Boolean>
) {
    // The outer box centres the strip whenever it is narrower than the available width.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(15.dp),
            verticalAlignment = Alignment.Top
        ) {
            repeat(outputs.length()) { item ->
                // Only show a preview for outputs that passed moderation and were not revoked
                val local = (localResults[item] ?: previewResults[item]).takeIf {
                    // localResults is checked before previewResults. If the moderation object or
                    // its allowed flag is missing, the result is false and the preview is hidden.
                    // For example, item 2 with allowed true but a media_id found in revokedMedia
                    // leaves local null, so the box shows "3".
                    outputs.optJSONObject(item)?.optJSONObject("moderation")?.optBoolean("allowed") == true
                }?.takeUnless { outputs.optJSONObject(item)?.optString("media_id") in revokedMedia }
                val selected = item == index
                // The same generationOutputKey value is used for the test tag, the remember key of
                // the interaction source and the click result. A changed key therefore gets a new
                // interaction source. With indication null, no ripple is drawn.
                Box(Modifier.size(60.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF1E1E2A)).border(if (selected) 2.dp else 0.5.dp, if (selected) cyan else mutedWhite.copy(alpha = 0.3f), RoundedCornerShape(8.dp)).testTag("cloud-output-${generationOutputKey(outputs.optJSONObject(item), item)}")
                    .selectable(selected = selected, enabled = !exporting.value, interactionSource = remember(generationOutputKey(outputs.optJSONObject(item), item)) { MutableInteractionSource() }, indication = null, onClick = {
                        selectedOutputKey.value = generationOutputKey(outputs.optJSONObject(item), item)
                    }), contentAlignment = Alignment.Center) {
                    // item + 1 turns the zero-based position into a 1-based label.
                    if (local != null) AssetPreview(local, Modifier.fillMaxSize()) else Text("${item + 1}", color = paperWhite, fontSize = 16.sp)
                }
            }
        }
    }
}
