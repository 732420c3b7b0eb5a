/*
 * Renders one subscription record's action row as a row-scoped composable body. The cancel button
 * does not call the server itself. It only stores a fresh key and the record in shared state for
 * other code to act on. The sync button passes a SubscriptionSyncAction to runSubscriptionAction
 * along with the shared busy and message state. Both buttons are disabled while busy is true.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.altanex.comic.data.ServerSubscriptionFlow
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.UUID

private class SubscriptionRecordActions(
    private val state: String,
    private val id: String,
    private val cancelKey: MutableState<String>,
    private val cancelling: MutableState<JSONObject?>,
    private val record: JSONObject,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val scope: CoroutineScope,
    private val flow: ServerSubscriptionFlow,
    private val onEntitlementsChanged: suspend () -> Unit,
) : Function3<FlowRowScope, Composer, Int, Unit> {

    override fun invoke(flowRowScope: FlowRowScope, composer: Composer, changed: Int) {
        // Cancelling is only offered while the subscription is not already being cancelled
        if (state !in setOf("CANCELLING", "CANCELLED")) {
            TextButton(
                onClick = {
                    // Each cancel attempt gets a fresh key
                    cancelKey.value = UUID.randomUUID().toString()
                    cancelling.value = record
                },
                modifier = Modifier.testTag("subscription-cancel-$id"),
                enabled = !busy.value,
                content = `ComposableSingletons$ServerSubscriptionsUiKt`.INSTANCE.`getLambda_3$app_release`(),
            )
        }

        OrderOutlineAction(
            text = "查询原签约",
            enabled = !busy.value,
            onClick = {
                runSubscriptionAction(
                    scope,
                    busy,
                    message,
                    flow,
                    SubscriptionSyncAction(flow, id, onEntitlementsChanged, message),
                )
            },
            modifier = Modifier.testTag("subscription-sync-$id"),
        )
    }
}
