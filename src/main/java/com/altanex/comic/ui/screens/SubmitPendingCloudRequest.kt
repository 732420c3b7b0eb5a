/*
 * Resends a pending cloud request exactly as it was journaled, after checking that the same
 * account on the same server, with an unchanged cache epoch, is still signed in. A valid task
 * receipt completes the journal entry and hands the task id on; failures become the shown error.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.PendingCloudCommand
import com.altanex.comic.data.PendingSubmissionStore
import com.altanex.comic.data.ServerSession
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** busy(false) always runs at the end, and error is cleared when the run starts. */
internal suspend fun submitPendingCloudRequest(
    parsed: Result<PendingCloudCommand>,
    server: ServerSession,
    journal: PendingSubmissionStore,
    origin: String,
    account: String,
    payload: String,
    onSubmitted: (String) -> Unit,
    initiatingEpoch: Long,
    error: MutableState<String?>,
    busy: (Boolean) -> Unit,
) {
    error.value = null
    try {
        check(
            server.loggedIn && server.baseUrl == origin &&
                server.profile?.optString("id") == account &&
                server.readCacheEpoch == initiatingEpoch,
        ) { "请重新登录原账号后核对" }
        val command = parsed.getOrThrow()
        // The server answers a repeated requestKey with the task it already made.
        val receipt = JSONObject(server.request(command.path, "POST", command.body))
        val taskId = receipt.getString("id")
        check(Regex("[A-Za-z0-9-]{1,36}").matches(taskId)) { "任务回执异常，请核对原请求" }
        journal.complete("generation", origin, account, payload)
        onSubmitted(taskId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "请重试原请求或查看生成记录"
    } finally {
        busy(false)
    }
}
