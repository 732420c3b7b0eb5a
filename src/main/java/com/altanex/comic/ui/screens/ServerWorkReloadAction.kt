/*
 * Wraps reloadServerWork in a callback object, so a fixed set of session, record, cache and UI
 * state holders can be handed over wherever a plain () -> Unit is expected. Each call sends the
 * same captured values, in the same order, to reloadServerWork.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class ServerWorkReloadAction(
    private val server: ServerSession,
    private val record: JSONObject,
    private val readCache: ServerReadCache,
    private val id: String,
    private val post: MutableState<JSONObject?>,
    private val detailUnavailable: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val playableAsset: MutableState<LocalAsset?>,
    private val fullVideo: MutableState<Boolean>,
    private val fullImage: State<Boolean>,
    private val showComments: MutableState<Boolean>,
) : () -> Unit {
    /**
     * fullImage is taken only as a read-only State, unlike the other holders.
     */
    override fun invoke() = reloadServerWork(
        server,
        record,
        readCache,
        id,
        post,
        detailUnavailable,
        coroutineScope,
        playableAsset,
        fullVideo,
        fullImage,
        showComments,
    )
}
