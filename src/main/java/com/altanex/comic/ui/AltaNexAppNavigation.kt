/*
 * The account app's navigation steps as top-level functions over the state holders that the
 * callback adapters in this package capture. They keep the account app's encodings: a back-stack
 * entry is a JSON array [destination, serverWorkId, serverCreatorId, communityWorkEntry], and the
 * creation origin is a JSON object holding the back stack, destination and tab that were left.
 */
package com.altanex.comic.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.MainTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Posts a snackbar from non-suspending code. */
internal fun altaNexAccountAppShowMessage(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String) {
    scope.launch { snackbarHostState.showSnackbar(message) }
}

internal fun altaNexAccountShowMessage(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String) =
    altaNexAccountAppShowMessage(scope, snackbarHostState, message)

/** Pushes the route being left, then moves to target. */
internal fun altaNexAccountAppNavigate(
    destination: MutableState<Destination>,
    backStack: MutableState<List<String>>,
    serverWorkId: MutableState<String>,
    serverCreatorId: MutableState<String>,
    communityWorkEntry: MutableState<String>,
    target: Destination,
) {
    backStack.value = backStack.value + JSONArray()
        .put(destination.value.name)
        .put(serverWorkId.value)
        .put(serverCreatorId.value)
        .put(communityWorkEntry.value)
        .toString()
    destination.value = target
}

/** Pops the last route and restores its ids; an empty stack falls back to MAIN. */
internal fun altaNexAccountGoBack(
    backStack: MutableState<List<String>>,
    serverWorkId: MutableState<String?>,
    communityWorkEntry: MutableState<String?>,
    serverCreatorId: MutableState<String?>,
    destination: MutableState<Destination>,
) {
    val previous = backStack.value.lastOrNull()
    if (previous == null) {
        destination.value = Destination.MAIN
        return
    }
    backStack.value = backStack.value.dropLast(1)
    val saved = JSONArray(previous)
    serverWorkId.value = saved.optString(1)
    communityWorkEntry.value = saved.optString(3)
    serverCreatorId.value = saved.optString(2)
    destination.value = Destination.valueOf(saved.getString(0))
}

/** Opens a community work page for workId, seen from creatorId's feed entry. */
internal fun altaNexAccountAppOpenCommunityWork(
    pageStateHolder: SaveableStateHolder,
    destination: MutableState<Destination>,
    backStack: MutableState<List<String>>,
    serverWorkId: MutableState<String>,
    serverCreatorId: MutableState<String>,
    communityWorkEntry: MutableState<String>,
    workId: String,
    creatorId: String,
    entry: String,
) {
    altaNexAccountAppNavigate(destination, backStack, serverWorkId, serverCreatorId, communityWorkEntry, Destination.COMMUNITY_WORK)
    serverWorkId.value = workId
    serverCreatorId.value = creatorId
    communityWorkEntry.value = entry
    // A reopened work starts with fresh page state.
    pageStateHolder.removeState("${Destination.COMMUNITY_WORK.name}:$workId")
}

/**
 * Returns to the route the create tab was opened from. Without a stored origin only the tab
 * changes, to HOME.
 */
internal fun altaNexAccountAppOpenCreationOrigin(
    creationOrigin: MutableState<String>,
    currentTab: MutableState<MainTab>,
    destination: MutableState<Destination>,
    serverWorkId: MutableState<String>,
    serverCreatorId: MutableState<String>,
    communityWorkEntry: MutableState<String>,
    backStack: MutableState<List<String>>,
) {
    val origin = creationOrigin.value
    creationOrigin.value = ""
    if (origin.isBlank()) {
        currentTab.value = MainTab.HOME
        return
    }
    val saved = JSONObject(origin)
    currentTab.value = MainTab.valueOf(saved.getString("tab"))
    destination.value = Destination.valueOf(saved.getString("destination"))
    if (saved.has("work")) serverWorkId.value = saved.optString("work")
    if (saved.has("creator")) serverCreatorId.value = saved.optString("creator")
    if (saved.has("communityWorkEntry")) communityWorkEntry.value = saved.optString("communityWorkEntry")
    val stack = saved.getJSONArray("backStack")
    backStack.value = List(stack.length()) { stack.getString(it) }
}

/**
 * Opens the create tab prefilled from creation (its "mode" names a CreationMode). The route being
 * left is stored as the creation origin unless the create tab is already showing.
 */
internal fun altaNexAccountAppOpenCreation(
    destination: MutableState<Destination>,
    currentTab: MutableState<MainTab>,
    serverWorkId: MutableState<String>,
    serverCreatorId: MutableState<String>,
    communityWorkEntry: MutableState<String>,
    backStack: MutableState<List<String>>,
    creationOrigin: MutableState<String>,
    selectedSpecJson: MutableState<String>,
    selectedCreationMode: MutableState<CreationMode>,
    selectedTemplatePrompt: MutableState<String>,
    creation: JSONObject,
) {
    val mode = CreationMode.valueOf(creation.getString("mode"))
    creationOriginOf(destination, currentTab, serverWorkId.value, serverCreatorId.value, communityWorkEntry.value, backStack)
        ?.let { creationOrigin.value = it }
    selectedSpecJson.value = creation.toString()
    selectedCreationMode.value = mode
    selectedTemplatePrompt.value = ""
    backStack.value = emptyList()
    destination.value = Destination.MAIN
    currentTab.value = MainTab.CREATE
}

internal fun altaNexAccountOpenCreation(
    destination: MutableState<Destination>,
    currentTab: MutableState<MainTab>,
    serverWorkId: MutableState<String?>,
    serverCreatorId: MutableState<String?>,
    communityWorkEntry: MutableState<String?>,
    backStack: MutableState<List<String>>,
    creationOrigin: MutableState<String?>,
    selectedSpecJson: MutableState<String?>,
    selectedCreationMode: MutableState<CreationMode?>,
    selectedTemplatePrompt: MutableState<String?>,
    creation: JSONObject,
) {
    val mode = CreationMode.valueOf(creation.getString("mode"))
    creationOriginOf(destination, currentTab, serverWorkId.value, serverCreatorId.value, communityWorkEntry.value, backStack)
        ?.let { creationOrigin.value = it }
    selectedSpecJson.value = creation.toString()
    selectedCreationMode.value = mode
    selectedTemplatePrompt.value = ""
    backStack.value = emptyList()
    destination.value = Destination.MAIN
    currentTab.value = MainTab.CREATE
}

/** The origin snapshot, or null when the create tab is already the current route. */
private fun creationOriginOf(
    destination: MutableState<Destination>,
    currentTab: MutableState<MainTab>,
    work: String?,
    creator: String?,
    communityWorkEntry: String?,
    backStack: MutableState<List<String>>,
): String? {
    if (destination.value == Destination.MAIN && currentTab.value == MainTab.CREATE) return null
    return JSONObject()
        .put("backStack", JSONArray(backStack.value))
        .put("destination", destination.value.name)
        .put("tab", currentTab.value.name)
        .put("work", work.orEmpty())
        .put("creator", creator.orEmpty())
        .put("communityWorkEntry", communityWorkEntry.orEmpty())
        .toString()
}
