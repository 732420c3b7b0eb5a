/*
 * Renders one row of credit plans taken from pre-split rows by index, and records the tapped plan
 * code under a selection key in the shared content.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun CreditPlanRowItem(
    creditRows: List<List<JSONObject>>,
    index: Int,
    creditColumns: Int,
    selected: String,
    state: ServerPaymentEntryState,
    selectionKey: String
) {
    // index must lie within creditRows; plan taps are disabled while the state is busy.
    ServerCreditPlanRow(
        plans = creditRows[index],
        displaySlots = creditColumns,
        selected = selected,
        enabled = !state.busy,
        onChoose = { code ->
            state.choose {
                // Keying by selectionKey lets separate plan groups hold their own selection.
                state.content.selectedPlans[selectionKey] = code
            }
        }
    )
}
