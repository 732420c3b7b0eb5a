/*
 * Renders a creator profile as one lazy list: a header, then a grid of the displayed works, then
 * an empty state, footer or developer panel as conditions allow. The class is itself composable
 * content for a BoxWithConstraints, and its available width decides how many grid columns there
 * are. All mutable states belong to the caller and pass unchanged into the header, so header
 * actions change the same tab, error and sharing values this list reads on its next recomposition.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.altanex.comic.DeveloperAccess
import com.altanex.comic.data.ServerSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * Implements the composable function type, so an instance can be passed wherever
 * BoxWithConstraints content is expected.
 */
internal class ServerCreatorListContent(
    private val server: ServerSession,
    private val id: String,
    private val u: JSONObject,
    private val sharing: MutableState<JSONObject?>,
    private val own: Boolean,
    private val busy: State<Boolean>,
    private val readCache: ServerReadCache,
    private val actionPending: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val scope: CoroutineScope,
    private val readKey: String,
    private val user: MutableState<JSONObject?>,
    private val likes: MutableState<List<JSONObject>>,
    private val shareSheet: MutableState<Boolean>,
    private val manageShare: MutableState<Boolean>,
    private val pendingChannel: MutableState<String>,
    private val shareNotice: MutableState<String>,
    private val worksPager: ServerPagedRows,
    private val profileReads: Mutex,
    private val allowReshare: MutableState<Boolean>,
    private val publicLikes: MutableState<Boolean>,
    private val tab: MutableState<String>,
    private val displayed: List<JSONObject>,
    private val onOpenWork: (String) -> Unit,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(creatorGridScope: BoxWithConstraintsScope) {
        // The maximum width, not the measured width, so column count follows the space offered by
        // the parent.
        val creatorGridWidth = creatorGridScope.maxWidth
        // Width left after the 12.dp padding on each side.
        val creatorColumnCount = mediaColumnCount(creatorGridWidth - 24.dp, 3)
        // The state key joins the creator id and the current tab, so changing tab or creator asks
        // for a different list state.
        LazyColumn(
            Modifier
                .fillMaxSize()
                .testTag("server-creator-list"),
            rememberServerListState(server, "creator:$id:${tab.value}"),
            PaddingValues(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            item {
                ServerCreatorItem(
                    u,
                    own,
                    busy,
                    readCache,
                    actionPending,
                    error,
                    scope,
                    readKey,
                    user,
                    likes,
                    sharing,
                    shareSheet,
                    manageShare,
                    pendingChannel,
                    shareNotice,
                    worksPager,
                    server,
                    id,
                    profileReads,
                    allowReshare,
                    publicLikes,
                    tab,
                )(this)
            }
            if (displayed.isNotEmpty()) {
                // Splits the works into grid rows, for example seven works over three columns give
                // rows of 3, 3 and 1.
                val occupiedWorkRows = displayed.chunked(creatorColumnCount)
                items(occupiedWorkRows.size) { index ->
                    val row = occupiedWorkRows[index]
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach {
                            // Keyed on the callback and the work, so the same lambda is reused
                            // across recompositions; a work without "id" opens with an empty
                            // string.
                            val openWork = remember(onOpenWork, it) {
                                { onOpenWork(it.optString("id")) }
                            }
                            // Works can be edited only while the "喜欢" tab is selected.
                            ProfileCloudAssetTile(
                                creator = it,
                                showPrice = false,
                                modifier = Modifier.weight(1f),
                                testTag = "server-creator-work",
                                editable = tab.value == "喜欢",
                                onOpen = openWork,
                            )
                        }
                        // Pads a short last row with weighted spacers, so a row of 1 in three
                        // columns gets 2 spacers and its tile keeps one third of the width.
                        repeat(creatorColumnCount - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            } else if (error.value.isBlank() && (tab.value != "已发布" || worksPager.hasLoaded && !worksPager.busy && worksPager.error.isBlank())) {
                // Shown only with no error, and on the "已发布" tab only after the pager has loaded,
                // is idle and has no error, so nothing appears during the first load.
                item { ServerCreatorEmptyState(own, u, tab, sharing) }
            }
            if (tab.value == "已发布") {
                // The published tab always ends with the pager footer, whether or not works are
                // shown.
                item { ServerCreatorWorks(worksPager, busy) }
            }
            if (DeveloperAccess.enabled) {
                // Appended last, and only while developer access is enabled.
                item { ServerCreatorStats(sharing) }
            }
        }
    }
}
