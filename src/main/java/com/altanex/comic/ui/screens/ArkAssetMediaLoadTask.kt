/*
 * Wraps a media-list load as a suspend call over shared screen state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

/**
 * Always passes false as loadMedia's last argument, and passes the screen's live holders, so each
 * call uses the current page.
 */
internal class ArkAssetMediaLoadTask(
    private val server: ServerSession,
    private val mediaPage: MutableIntState,
    private val identity: String,
    private val media: MutableState<List<JSONObject>>,
    private val mediaMore: MutableState<Boolean>
) {
    // Loads the media list with the current screen inputs.
    suspend operator fun invoke() = loadMedia(server, mediaPage, identity, media, mediaMore, false)
}
