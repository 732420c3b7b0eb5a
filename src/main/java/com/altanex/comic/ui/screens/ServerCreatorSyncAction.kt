/*
 * Packs everything serverCreatorAction needs into a no-argument callback, so it can be stored and
 * run later without the caller building the argument list again.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The state holders are kept as references, not snapshots, so serverCreatorAction works with the
 * values current when invoke runs rather than those present at construction; uid, name, session,
 * readCache, scope and rows stay fixed once the object is built.
 */
class ServerCreatorSyncAction(
    private val displayName: MutableState<String>,
    private val avatarUrl: MutableState<String?>,
    private val bannerUrl: MutableState<String?>,
    private val isAdblessWork: MutableState<Boolean>,
    private val allowWorkReshare: MutableState<Boolean>,
    private val showPublicLikes: MutableState<Boolean>,
    private val profileBoundary: MutableState<String>,
    private val session: ServerSession,
    private val uid: String,
    private val readCache: ServerReadCache,
    private val scope: CoroutineScope,
    private val snackbarState: State<SnackbarHostState>,
    private val loading: MutableState<Boolean>,
    private val owner: MutableState<Boolean>,
    private val name: String,
    private val rows: ServerPagedRows,
    private val selectedWorkIds: MutableState<Set<String>>,
    private val sharing: MutableState<JSONObject?>,
    private val manageShare: MutableState<Boolean>,
    private val loadFailed: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Every field is forwarded by name without change, and snackbarState is passed as a State
        // rather than as its current SnackbarHostState.
        serverCreatorAction(
            displayName = displayName,
            avatarUrl = avatarUrl,
            bannerUrl = bannerUrl,
            isAdblessWork = isAdblessWork,
            allowWorkReshare = allowWorkReshare,
            showPublicLikes = showPublicLikes,
            profileBoundary = profileBoundary,
            session = session,
            uid = uid,
            readCache = readCache,
            scope = scope,
            snackbarState = snackbarState,
            loading = loading,
            owner = owner,
            name = name,
            rows = rows,
            selectedWorkIds = selectedWorkIds,
            sharing = sharing,
            manageShare = manageShare,
            loadFailed = loadFailed,
        )
    }
}
