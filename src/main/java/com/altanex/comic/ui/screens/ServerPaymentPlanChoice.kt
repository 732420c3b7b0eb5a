/*
 * Acts as a click callback that saves this plan id as the chosen plan for its selection key.
 */
package com.altanex.comic.ui.screens

internal class ServerPaymentPlanChoice(
    private val state: ServerPaymentEntryState,
    private val selectionKey: String,
    private val id: String
) : () -> Unit {
    override operator fun invoke() {
        state.choose {
            // Replaces any earlier choice under the same key.
            state.content.selectedPlans[selectionKey] = id
        }
    }
}
