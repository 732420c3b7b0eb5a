/*
 * Submits a pending verification code for the asset picker and, when a code is present, runs the
 * completion step through action. action receives the jobs scope, the busy and error flags, the
 * session identity and every piece of listing, group, media and deletion state: the same set that
 * load clears on a failing read. The block passed to action calls completeVerification with the
 * code, the verification URL and request, the group selection and the listing state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun ArkAssetPickerDialogVerify(
    verification: MutableState<String>,
    server: ServerSession,
    identity: String,
    notice: MutableState<String>,
    verificationURL: MutableState<String>,
    verificationRequest: MutableState<String>,
    groupPage: MutableIntState,
    seedream: Boolean,
    groups: MutableState<List<JSONObject>>,
    groupTotal: MutableIntState,
    groupId: MutableState<String>,
    filter: String,
    page: MutableIntState,
    settings: MutableState<JSONObject>,
    settingsLoaded: MutableState<Boolean>,
    rows: MutableState<List<JSONObject>>,
    total: MutableIntState,
    loaded: MutableState<Boolean>,
    jobs: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    media: MutableState<List<JSONObject>>,
    mediaPage: MutableIntState,
    mediaMore: MutableState<Boolean>,
    deleteTarget: MutableState<JSONObject?>,
    deleteGroup: MutableState<JSONObject?>,
) {
    // A blank or whitespace-only code returns at once and leaves every state value unchanged.
    if (verification.value.isBlank()) return
    action(
        jobs,
        busy,
        error,
        identity,
        server,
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
    ) {
        completeVerification(
            server,
            verification,
            identity,
            notice,
            verificationURL,
            verificationRequest,
            groupPage,
            seedream,
            groups,
            groupTotal,
            groupId,
            filter,
            page,
            settings,
            settingsLoaded,
            rows,
            total,
            loaded,
        )
    }
}
