/*
 * Cancels a cloud generation task. After checkAccount, it works out the provider's route prefix
 * from the task's parameters_json, posts the cancel request, and bumps refresh so observers
 * reload. Failures become message text, and busy is always cleared.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.generationProviderPath
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun cloudProgressCancelAction(
    server: ServerSession,
    id: String,
    accountKey: String?,
    task: MutableState<JSONObject?>,
    refresh: MutableIntState,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        checkProgressAccount(server, accountKey)
        // A null task or a missing parameters_json parses as an empty object, so provider becomes
        // an empty string.
        val provider = JSONObject(task.value?.optString("parameters_json", "{}") ?: "{}")
            .optString("provider")
        // An unmapped provider throws here, so no request is sent and the catch shows this text
        // instead.
        val providerPath = generationProviderPath(provider) ?: error("原生生成通道已移除，历史任务仅可查看")
        server.request("/api/client/${providerPath}tasks/$id/cancel", "POST")
        refresh.intValue = refresh.intValue + 1
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        message.value = exception.message.orEmpty()
    } finally {
        busy.value = false
    }
}
