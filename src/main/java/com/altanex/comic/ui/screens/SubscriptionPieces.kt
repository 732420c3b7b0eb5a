/*
 * Items of the auto-renew manager's list: the risk notice at the top, the flow's error, the card
 * for a signing that still needs checking, the empty prompt, one card per record and the shared
 * message line. Record actions run one at a time through [action], which checks the flow's owner
 * first and shows a failure in the message line.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSubscriptionFlow
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * Runs one subscription step at a time: a second call while [busy] is set is dropped, the owner
 * check runs before [block], and a failure becomes the [message].
 */
internal fun action(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    flow: ServerSubscriptionFlow,
    block: suspend () -> Unit,
) {
    if (busy.value) return
    busy.value = true
    message.value = ""
    scope.launch {
        try {
            flow.verifyOwner()
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message.value = e.message ?: "原签约结果待核对，请稍后查询"
        } finally {
            busy.value = false
        }
    }
}

/** Tells the user how auto-renew is charged and where it is cancelled. */
@Composable
internal fun SettingsRiskNotice() {
    SubscriptionCard(Modifier.testTag("subscription-risk")) {
        Text("自动续费说明", color = paperWhite, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "开通后将按协议周期自动扣款，可随时在此取消；取消后不再续费，已支付权益按期限保留。",
            color = mutedWhite,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}

/** The flow's error line; see [SubscriptionErrorItem]. */
@Composable
internal fun LazyItemScope.ErrorNotice(flow: ServerSubscriptionFlow) = SubscriptionErrorItem(flow)

/** The card for a journaled signing that still needs checking; see [SubscriptionItem]. */
@Composable
internal fun LazyItemScope.PendingBodyCard(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    scope: CoroutineScope,
    flow: ServerSubscriptionFlow,
) = SubscriptionItem(busy, message, scope, flow)

/** Shown once the first load found no record and nothing pending. */
@Composable
internal fun EmptySubscriptionPrompt() {
    Text(
        "暂无自动续费协议",
        modifier = Modifier.fillMaxWidth().testTag("subscription-empty"),
        color = mutedWhite,
        fontSize = 13.sp,
    )
}

/**
 * The body of a record's card: title, state, price and period, next renewal, its renewal cycles,
 * and two actions. Cancel only opens the confirm dialog through [canceling] with a fresh
 * [cancelKey]; the query re-reads the record from the server. [agreed] and [agreement] belong to
 * the manager's payment sheet, which this card does not open.
 */
@OptIn(ExperimentalLayoutApi::class)
internal fun SubscriptionRecordContent(
    state: String,
    record: JSONObject,
    id: String,
    agreed: MutableState<Boolean>,
    agreement: MutableState<JSONObject?>,
    contract: JSONObject,
    busy: MutableState<Boolean>,
    cancelKey: MutableState<String>,
    canceling: MutableState<JSONObject?>,
    message: MutableState<String>,
    scope: CoroutineScope,
    flow: ServerSubscriptionFlow,
    onEntitlementsChanged: suspend () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    Row(Modifier.fillMaxWidth()) {
        Text(contract.optString("title"), Modifier.weight(1f), color = paperWhite, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(subscriptionStatus(record), color = mutedWhite, fontSize = 12.sp)
    }
    Text("¥${subscriptionPrice(contract)} / ${subscriptionPeriod(contract)}", color = paperWhite, fontSize = 13.sp)
    // A cancelled contract renews no more; its contract keeps the date it was quoted with.
    if (state != "CANCELLED") Text("下次续费：${subscriptionDate(contract.optString("firstRenewalAt"))}", color = mutedWhite, fontSize = 12.sp)
    SubscriptionCycles(record)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Cancelling is only offered while the subscription is not already being cancelled.
        if (state !in setOf("CANCELLING", "CANCELLED")) {
            TextButton(
                onClick = {
                    cancelKey.value = UUID.randomUUID().toString()
                    canceling.value = record
                },
                modifier = Modifier.testTag("subscription-cancel-$id"),
                enabled = !busy.value,
            ) { Text("取消自动续费", color = coral, fontSize = 13.sp) }
        }
        OrderOutlineAction(
            text = "查询原签约",
            active = !busy.value,
            onClick = {
                action(scope, busy, message, flow) {
                    flow.sync(id)
                    onEntitlementsChanged()
                    message.value = "已查询原签约，请以协议状态为准"
                }
            },
            modifier = Modifier.testTag("subscription-sync-$id"),
        )
    }
}

/** The shared status message; see [SubscriptionMessageItem]. */
@Composable
internal fun LazyItemScope.MessageNotice(message: MutableState<String>) = SubscriptionMessageItem(message)(this)
