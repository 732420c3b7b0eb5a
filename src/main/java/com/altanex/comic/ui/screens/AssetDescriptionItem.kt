/*
 * Renders an asset's description block inside a lazy list item: a heading picked by whether the
 * asset is a video, then the prompt either in full or collapsed, then an optional generation
 * summary. The caller owns the expanded flag, so the state lives outside this item. The prompt
 * switches between the full text with a collapse link and WorkCollapsedDescription, which receives
 * an expand callback.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

@Composable
internal fun LazyItemScope.AssetDescriptionItem(
    asset: LocalAsset,
    expanded: MutableState<Boolean>,
) {
    Text(
        text = if (asset.video) "视频描述" else "图片描述",
        color = paperWhite,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 24.sp,
    )

    Spacer(modifier = Modifier.height(16.dp))
    if (expanded.value) {
        Text(
            text = asset.prompt,
            color = paperWhite,
            fontSize = 13.sp,
            fontWeight = FontWeight(350),
            lineHeight = 19.5.sp,
        )
        // The collapse action sits on its own row, aligned to the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Keying remember on the state object keeps the same lambda across recompositions
            // until a different MutableState is passed, so clickable does not get a new callback
            // on every pass.
            val collapse = remember(expanded) { { expanded.value = false } }
            Text(
                text = "收起⌃",
                modifier = Modifier.clickable(onClick = collapse),
                color = cyan,
                fontSize = 13.sp,
            )
        }
    } else {
        // This is the same keyed remember. The callback only sets the shared flag, and the next
        // recomposition swaps this branch for the full text.
        val expand = remember(expanded) { { expanded.value = true } }
        WorkCollapsedDescription(asset.prompt, expand)
    }

    // Blank or whitespace-only parameters skip the summary entirely, so no empty padded line is
    // drawn.
    if (asset.parameters.isNotBlank()) {
        Text(
            text = generationSummary(asset.parameters),
            modifier = Modifier.padding(top = 12.dp),
            color = mutedWhite,
            fontSize = 13.sp,
            fontWeight = FontWeight(350),
            lineHeight = 19.5.sp,
        )
    }
}
