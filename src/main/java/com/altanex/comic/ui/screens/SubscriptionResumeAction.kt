/*
 * Calls flow.resume for one record, passing sdk through, and shows the returned text as the status
 * message before refreshing entitlements.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSubscriptionFlow
import org.json.JSONObject

private class SubscriptionResumeAction(
    private val flow: ServerSubscriptionFlow,
    private val record: JSONObject,
    private val sdk: suspend (String) -> String,
    private val onEntitlementsChanged: @JvmSuppressWildcards suspend () -> Unit,
    private val message: MutableState<String>,
    private val resume: MutableState<JSONObject?>,
    private val agreed: MutableState<Boolean>,
) {

    suspend operator fun invoke() {
        try {
            message.value = flow.resume(record, sdk)
            onEntitlementsChanged()
        } finally {
            // Close the resume prompt whatever the outcome
            resume.value = null
            agreed.value = false
        }
    }
}
