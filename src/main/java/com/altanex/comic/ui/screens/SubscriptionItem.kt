/*
 * Renders a card saying the original signing needs checking, with one button that starts recovery
 * through the flow. The button is disabled while busy is true. Its work runs through action, which
 * gets the shared scope, busy and message states.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.altanex.comic.data.ServerSubscriptionFlow
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.SubscriptionItem(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    scope: CoroutineScope,
    flow: ServerSubscriptionFlow,
) {
    SubscriptionCard {
        Text("原签约待核对", color = paperWhite, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text("已保留本次签约记录，核对原记录后再继续。", color = mutedWhite, fontSize = 12.sp, lineHeight = 18.sp)
        OrderOutlineAction(
            text = "核对原签约",
            active = !busy.value,
            onClick = {
                action(scope, busy, message, flow) {
                    flow.recoverOriginal()
                    message.value = "原签约已核对，请查看协议状态"
                }
            },
            modifier = Modifier.testTag("subscription-recover"),
        )
    }
}
