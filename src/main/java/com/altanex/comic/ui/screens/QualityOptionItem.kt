/*
 * Shows a card for each of two fixed quality options inside a lazy list item, with 12 dp of space
 * after each. Clicking a card writes that option's first value, such as "480P", into the shared
 * qualityState, which is also passed to QualityOptionDetails for display.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.ui.components.ProCard

internal class QualityOptionItem(
    private val qualityState: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val qualities = listOf(
            Triple("480P", "标准画质", "适合预览与日常创作"),
            Triple("720P", "高清画质", "画面细节更清晰")
        )
        qualities.forEach { qualityParts ->
            val onQualityClicked = remember(qualityState, qualityParts) {
                { qualityState.value = qualityParts.first }
            }

            ProCard(onClick = onQualityClicked) {
                QualityOptionDetails(
                    qualityParts = qualityParts,
                    qualityState = qualityState,
                )
            }
            Spacer(Modifier.height(12.dp))
        }

    }
}
