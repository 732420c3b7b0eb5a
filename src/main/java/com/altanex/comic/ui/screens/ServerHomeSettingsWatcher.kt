/*
 * Suspending effect block that hands its work to the session's home display settings watch and
 * finishes when that call returns.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope

private class ServerHomeSettingsWatcher(
    private val server: ServerSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        server.watchHomeDisplaySettings()
    }
}
