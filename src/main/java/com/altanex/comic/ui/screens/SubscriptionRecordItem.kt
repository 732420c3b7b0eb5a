/*
 * Renders one subscription record as a lazy-list item by reading its id, state and contract and
 * wrapping SubscriptionRecordContent in a SubscriptionCard tagged by id. It owns no state: every
 * MutableState is passed through unchanged, so actions inside the card update the caller's busy
 * and message values.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.altanex.comic.data.ServerSubscriptionFlow
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SubscriptionRecordItem(
    private val record: JSONObject,
    private val agreed: MutableState<Boolean>,
    private val resume: MutableState<JSONObject?>,
    private val busy: MutableState<Boolean>,
    private val cancelKey: MutableState<String>,
    private val cancelling: MutableState<JSONObject?>,
    private val message: MutableState<String>,
    private val scope: CoroutineScope,
    private val flow: ServerSubscriptionFlow,
    private val onEntitlementsChanged: suspend () -> Unit,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // getString and getJSONObject throw when a key is missing or has the wrong type. A record
        // without id, state or an object-valued contract therefore fails while composing.
        val id = record.getString("id")
        val contract = record.getJSONObject("contract")
        val state = record.getString("state")

        SubscriptionCard(
            Modifier.testTag("subscription-record-$id"),
            SubscriptionRecordContent(
                state,
                record,
                id,
                agreed,
                resume,
                contract,
                busy,
                cancelKey,
                cancelling,
                message,
                scope,
                flow,
                onEntitlementsChanged,
            ),
        )
    }
}
