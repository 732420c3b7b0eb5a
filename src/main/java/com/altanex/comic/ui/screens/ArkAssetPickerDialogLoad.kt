/*
 * Runs one asset listing load for a session identity while keeping the shared busy and error state
 * consistent. The inner load overload fills page, settings, rows, total and loaded. This wrapper
 * sets busy first and turns any failure other than cancellation into an error message. On some
 * failures it also wipes the whole read snapshot, including groups, media and pending deletions.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

internal suspend fun load(
    identity: String,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    seedream: Boolean,
    server: ServerSession,
    filter: String,
    page: MutableIntState,
    settings: MutableState<JSONObject>,
    settingsLoaded: MutableState<Boolean>,
    rows: MutableState<List<JSONObject>>,
    total: MutableIntState,
    loaded: MutableState<Boolean>,
    groups: MutableState<List<JSONObject>>,
    groupTotal: MutableIntState,
    groupPage: MutableIntState,
    media: MutableState<List<JSONObject>>,
    mediaPage: MutableIntState,
    mediaMore: MutableState<Boolean>,
    deleteTarget: MutableState<JSONObject?>,
    deleteGroup: MutableState<JSONObject?>,
    notice: MutableState<String>,
) {
    busy.value = true
    error.value = ""
    try {
        load(seedream, server, filter, identity, page, settings, settingsLoaded, rows, total, loaded)
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancellation propagates instead of being shown as a read error.
        throw cancelled
    } catch (e: Exception) {
        // If the coroutine was cancelled in the meantime, this throws and no state is written.
        currentCoroutineContext().ensureActive()
        // Ignore failures that belong to a session that is no longer current
        if (identity != currentIdentity(server)) return
        if (invalidatesReadSnapshot(e)) {
            clearReadSnapshot(
                rows,
                total,
                page,
                loaded,
                settings,
                settingsLoaded,
                groups,
                groupTotal,
                groupPage,
                media,
                mediaPage,
                mediaMore,
                deleteTarget,
                deleteGroup,
                notice,
            )
        }
        // The fixed text is used only when the exception carries no message.
        error.value = e.message ?: "素材读取失败，请重试"
    } finally {
        currentCoroutineContext().ensureActive()
        // Only the still-current session clears busy, so a load for a newer identity keeps its own
        // flag.
        if (identity == currentIdentity(server)) busy.value = false
    }
}
