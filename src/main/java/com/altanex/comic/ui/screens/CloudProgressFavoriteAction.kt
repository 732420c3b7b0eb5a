/*
 * Flips an asset's favorite flag through AssetFavorites once checkAccount passes, puts any failure
 * text into message, and clears busy on every outcome.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.AssetFavorites
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import java.util.concurrent.CancellationException

internal suspend fun cloudProgressFavoriteAction(
    server: ServerSession,
    workspace: LocalWorkspace,
    asset: LocalAsset,
    accountKey: String?,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        checkProgressAccount(server, accountKey)
        AssetFavorites.setLocal(server, workspace, asset, !asset.favorite)
    } catch (exception: CancellationException) {
        // Cancellation has to propagate: without this rethrow, the generic catch below would turn
        // a cancelled coroutine into a visible error.
        throw exception
    } catch (exception: Exception) {
        message.value = exception.message ?: "收藏失败，请重试"
    } finally {
        busy.value = false
    }
}
