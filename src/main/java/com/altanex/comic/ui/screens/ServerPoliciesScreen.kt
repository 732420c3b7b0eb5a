/*
 * Shows the published text of one policy section, loaded from the server's policies endpoint and
 * cached under the "policies" key of the read cache. A LaunchedEffect refetches when the cache,
 * base URL, resume revision or reload counter changes, and the retry buttons bump that counter.
 * The fetch updates shared Compose state (rows, loaded, busy and error), which the list below
 * reads to choose what to render. State is written only while readCache.isCurrent() holds, so a
 * replaced cache is left untouched.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.data.CatalogRules
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import org.json.JSONArray

import java.util.concurrent.CancellationException

@Composable
fun ServerPoliciesScreen(
    onBack: () -> Unit,
    initialSection: String,
) {
    val session = ServerSession.get(LocalContext.current)
    val baseUrl = session.baseUrl
    val readCache = rememberServerReadCache(session, true)
    // Keyed on initialSection, so a new argument resets the section. A name not in
    // CatalogRules.policySections falls back to a fixed default title.
    var section by rememberSaveable(initialSection) {
        mutableStateOf(initialSection.takeIf { it in CatalogRules.policySections } ?: "用户协议")
    }
    // Seeded from cached rows so text can show before the network answers. Remembered per
    // readCache, so a new cache rebuilds all of this state.
    var publishedPolicies by remember(readCache) {
        mutableStateOf(readCache.readRows("policies").orEmpty())
    }
    // Starts true whenever the cache holds any policies entry, even an empty one.
    var policiesLoaded by remember(readCache) { mutableStateOf(readCache.get("policies") != null) }
    var policiesBusy by remember(readCache) { mutableStateOf(false) }
    var policiesError by remember(readCache) { mutableStateOf("") }
    var policiesReloadToken by remember(readCache) { mutableIntStateOf(0) }
    // Bumping policiesReloadToken is the only way to rerun the fetch when all the other keys are
    // unchanged.
    LaunchedEffect(readCache, baseUrl, rememberServerResumeRevision(), policiesReloadToken) {
        policiesBusy = true
        policiesError = ""
        // With no base URL no request is made: the rows are cleared and an error is shown instead.
        if (baseUrl.isBlank()) {
            publishedPolicies = emptyList()
            policiesError = "协议暂不可用，请稍后重试。"
            policiesBusy = false
            return@LaunchedEffect
        }
        try {
            val rows = objects(JSONArray(session.request("/api/policies")))
            // Throws if this run was cancelled during the request, so a stale response never
            // overwrites state belonging to a newer run.
            currentCoroutineContext().ensureActive()
            if (readCache.isCurrent()) {
                publishedPolicies = rows
                policiesLoaded = true
                readCache.saveRows("policies", rows)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            currentCoroutineContext().ensureActive()
            if (readCache.isCurrent()) {
                // Only errors accepted by invalidatesReadSnapshot drop the cached rows. Any other
                // error keeps the last good text visible next to the message.
                if (invalidatesReadSnapshot(error)) {
                    publishedPolicies = emptyList()
                    policiesLoaded = false
                    readCache.remove("policies")
                }
                policiesError = error.message ?: "协议加载失败"
            }
        } finally {
            // A cancelled run stops here and leaves the busy flag to the run that replaced it.
            currentCoroutineContext().ensureActive()
            if (readCache.isCurrent()) policiesBusy = false
        }
    }

    // Prefer an exact title match, then fall back to the section the title maps to.
    val policy = publishedPolicies.firstOrNull { it.optString("title").trim() == section }
        ?: publishedPolicies.firstOrNull { CatalogRules.policySection(it.optString("title")) == section }
    Column(Modifier.fillMaxSize().testTag("server-policies")) {
        DetailTopBar(section, onBack)
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
        ) {
            if (policiesError.isNotBlank()) item {
                Text(policiesError, color = Coral)
                TextButton(onClick = { policiesReloadToken += 1 }) { Text("重试") }
            }
            // Shown only after a finished, error-free load where no row matched or the matched
            // body is blank. For example, if rows are loaded but none maps to the section, policy
            // is null and this notice appears.
            if (policiesLoaded && !policiesBusy && policiesError.isBlank() && policy?.optString("body").isNullOrBlank()) {
                item {
                    Text("当前${section}暂不可用，请稍后重试或联系客服。", color = MutedWhite)
                    TextButton(onClick = { policiesReloadToken += 1 }) { Text("重试") }
                }
            }
            if (policy != null) item {
                SelectionContainer {
                    Text(
                        policy.optString("body"),
                        Modifier.testTag("published-policy-body"),
                        color = PaperWhite,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }
    }
}
