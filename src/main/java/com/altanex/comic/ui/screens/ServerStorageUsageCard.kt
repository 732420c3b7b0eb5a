/*
 * Shows the signed-in account's cloud storage usage in a card, with a button to refresh it. The
 * data is loaded again when the account scope changes, when the resume revision changes or when
 * the refresh counter goes up. Each load gets its own token. A load writes usage, error or busy
 * only while its token is still the current one and the session still matches the account scope.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import org.json.JSONObject

@Composable
fun ServerStorageUsageCard() {
    val context = LocalContext.current
    val session = ServerSession.get(context)
    val profile = session.profile
    // Base URL, profile id and read-cache epoch, joined as isCurrentAccount reads them, so a change
    // of server or account resets every value remembered below.
    val accountScope = session.baseUrl + "|" + profile?.optString("id").orEmpty() + "|" + session.readCacheEpoch
    var usage by remember(accountScope) { mutableStateOf<JSONObject?>(null) }
    var error by remember(accountScope) { mutableStateOf("") }
    var busy by remember(accountScope) { mutableStateOf(false) }
    var refreshCount by remember(accountScope) { mutableIntStateOf(0) }
    val resumeRevision = rememberServerResumeRevision()
    val refreshRequest = refreshCount
    // A new token per load; results of an older load are dropped once the token changes.
    val requestToken = remember(accountScope, resumeRevision, refreshRequest) { Any() }
    // The running effect reads the latest token through this state, so comparing it with the token
    // captured at launch tells whether a newer load has replaced this one.
    val currentRequest by rememberUpdatedState(requestToken)

    LaunchedEffect(accountScope, resumeRevision, refreshCount) {
        // If the session has already left this scope, the card is cleared and no request is made.
        if (!isCurrentAccount(session, accountScope)) {
            usage = null
            error = ""
            busy = false
            return@LaunchedEffect
        }
        busy = true
        error = ""
        try {
            val response = session.request("/api/client/storage")
            val next = JSONObject(response)
            // Throws if the effect was cancelled during the request or parsing, so a replaced load
            // never stores its result.
            ensureActive()
            if (isCurrentAccount(session, accountScope) && currentRequest === requestToken) usage = next
        } catch (cause: CancellationException) {
            // Cancellation is passed on so it is not shown to the user as a load error.
            throw cause
        } catch (cause: Exception) {
            ensureActive()
            if (isCurrentAccount(session, accountScope) && currentRequest === requestToken) {
                usage = null
                error = cause.message ?: "暂时无法读取容量"
            }
        } finally {
            // Only the current, still-active load clears busy. A cancelled load leaves busy set
            // for the newer load that replaced it.
            if (coroutineContext.isActive && isCurrentAccount(session, accountScope) && currentRequest === requestToken) busy = false
        }
    }

    val usageData = usage
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Text("云端素材容量", color = paperWhite)
        if (usageData != null) {
            // optLong reads a missing field as 0, so absent values are shown as formatBytes(0).
            Text("已使用 ${formatBytes(usageData.optLong("totalBytes"))} / ${formatBytes(usageData.optLong("limitBytes"))}\n使用中 ${formatBytes(usageData.optLong("activeBytes"))} · 回收站 ${formatBytes(usageData.optLong("trashedBytes"))}\n剩余 ${formatBytes(usageData.optLong("remainingBytes"))}", color = mutedWhite)
            if (usageData.optBoolean("overLimit")) {
                Text("已超过容量上限，上传或生成结果存储可能受限，请联系客服处理。", color = coral)
            }
            // A missing or blank note falls back to the default hint.
            Text(usageData.optString("note").ifBlank { "回收站仍占容量；不会自动永久清理素材。" }, color = mutedWhite, style = MaterialTheme.typography.bodySmall)
        }
        if (error.isNotBlank()) Text(error, color = coral)
        // Raising refreshCount changes the effect key and the token, which restarts the load. The
        // button is disabled while busy or when logged out.
        TextButton(onClick = { refreshCount++ }, enabled = !busy && session.loggedIn) { Text(if (busy) "读取中…" else "刷新容量") }
    }
}
