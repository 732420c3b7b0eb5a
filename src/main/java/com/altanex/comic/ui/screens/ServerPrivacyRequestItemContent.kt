/*
 * Draws one privacy-request entry, found by index in a shared list, as a clickable card whose
 * click action receives the item and a shared selection state. Every card in the list shares the
 * same state object, and each card is tagged with its item's id for tests.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.altanex.comic.ui.components.ProCard

import org.json.JSONObject

class ServerPrivacyRequestItemContent(
    private val items: List<JSONObject>,
    private val selectedDelegate: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            ProCard(
                modifier = Modifier
                    .testTag("privacy-request-${items[index].getString("id")}")
                    .clickable(
                        onClick = remember(items[index], selectedDelegate) {
                            PrivacyRequestClickAction(items[index], selectedDelegate)
                        },
                    ),
                content = { PrivacyRequestCardContent(items[index]) },
            )
        }
    }
}
