/*
 * Provides a text button that re-adds a deleted template. It checks the account, clears the
 * deleted mark for this server, profile, id and title, then saves through saveTemplate. Any
 * failure ends in the shared message.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.PendingTemplateStore
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CloudProgressTemplateButton(
    private val server: ServerSession,
    private val accountKey: String,
    private val templateStore: PendingTemplateStore,
    private val id: String,
    private val title: String,
    private val deletedTemplateTitle: MutableState<String?>,
    private val task: MutableState<JSONObject?>,
    private val busy: MutableState<Boolean>,
    private val templateSaved: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val scope: CoroutineScope,
) {
    val content: @Composable () -> Unit = {
        TextButton({
            try {
                checkProgressAccount(server, accountKey)
                // profile!! throws if no profile is loaded. Like any other exception from these
                // steps, that lands in the catch below.
                templateStore.resetDeleted(server.baseUrl, server.profile!!.getString("id"), id, title)
                deletedTemplateTitle.value = null
                saveTemplate(server, scope, task, busy, templateSaved, message, templateStore, id, accountKey, deletedTemplateTitle)
            } catch (failure: Exception) {
                // A null exception message yields an empty message. The deleted title is cleared
                // on failure as well, so both paths leave it null.
                message.value = failure.message.orEmpty()
                deletedTemplateTitle.value = null
            }
        }) { Text("重新加入模板") }
    }
}
