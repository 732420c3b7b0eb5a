/*
 * Navigation helpers that read and write a shared set of MutableState holders describing the
 * current screen, a back stack of string entries, and a pending JSON snapshot. navigate pushes the
 * current destination, work, creator and community values as one '|'-joined entry before
 * switching, and goBack pops and decodes that entry. openCreation stores the whole navigation
 * state as JSON in pendingState, and leaveCreation restores it, so the two work as a pair.
 * showMessage shows a snackbar from non-suspending code.
 */
package com.altanex.comic.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.MainTab
import com.altanex.comic.ui.components.LanhuBackdrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * showSnackbar suspends until the snackbar is dismissed, so launching it in the scope lets the
 * caller return at once.
 */
internal fun showMessage(scope: CoroutineScope, state: SnackbarHostState, message: String) { scope.launch { state.showSnackbar(message) } }
// Each back stack entry is stored as "destination|work|creator|communityWorkEntry".
internal fun navigate(destinationState: MutableState<Destination>, stackState: MutableState<List<String>>, workState: MutableState<String>, creatorState: MutableState<String>, communityState: MutableState<String>, destination: Destination) {
    // Moving to the current destination changes nothing and pushes no entry. The entry records the
    // values from before the move, and callers set the new work afterwards. A new ArrayList gives
    // the state a fresh list instance.
    if (destination != destinationState.value) { stackState.setValue(ArrayList(stackState.value + "${destinationState.value.name}|${workState.value}|${creatorState.value}|${communityState.value}")); destinationState.setValue(destination) }
}
/**
 * Calling navigate first means the pushed entry keeps the previous work. The community value
 * becomes "source|keyword". Removing the saved state keyed "DESTINATION:work" makes a reopened
 * work start fresh. For example, openHomeWork with work "w1" sets "热门|" and removes
 * "HOME_WORK:w1".
 */
internal fun openFeedWork(holder: SaveableStateHolder, destinationState: MutableState<Destination>, stackState: MutableState<List<String>>, workState: MutableState<String>, creatorState: MutableState<String>, communityState: MutableState<String>, destination: Destination, work: String, entrySource: String, entryKeyword: String) {
    navigate(destinationState, stackState, workState, creatorState, communityState, destination)
    workState.setValue(work)
    communityState.setValue("$entrySource|$entryKeyword")
    holder.removeState("${destination.name}:$work")
}
internal fun openCommunityWork(holder: SaveableStateHolder, destinationState: MutableState<Destination>, stackState: MutableState<List<String>>, workState: MutableState<String>, creatorState: MutableState<String>, communityState: MutableState<String>, work: String, entrySource: String, entryKeyword: String) =
    openFeedWork(holder, destinationState, stackState, workState, creatorState, communityState, Destination.COMMUNITY_WORK, work, entrySource, entryKeyword)
internal fun openHomeWork(holder: SaveableStateHolder, destinationState: MutableState<Destination>, stackState: MutableState<List<String>>, workState: MutableState<String>, creatorState: MutableState<String>, communityState: MutableState<String>, work: String, entryKeyword: String = "") =
    openFeedWork(holder, destinationState, stackState, workState, creatorState, communityState, Destination.HOME_WORK, work, "热门", entryKeyword)
internal fun goBack(stackState: MutableState<List<String>>, workState: MutableState<String>, communityState: MutableState<String>, creatorState: MutableState<String>, destinationState: MutableState<Destination>) {
    val destination = if (stackState.value.isNotEmpty()) {
        // The limit keeps the community entry, which itself contains '|', in one piece.
        stackState.value.last().split('|', limit = 4).also { parts ->
            stackState.setValue(ArrayList(stackState.value.dropLast(1)))
            // With limit 4, "HOME_WORK|w1|c1|src|kw" splits into HOME_WORK, w1, c1 and "src|kw".
            // valueOf throws if the first part is not a Destination name.
            val target = Destination.valueOf(parts.first())
            // Only the fields that the target screen uses are restored. Work is restored for
            // SERVER_WORK and pager screens, the community entry for pager screens, and the
            // creator for SERVER_CREATOR. An empty stack leads to MAIN.
            if (target == Destination.SERVER_WORK || target.isWorkPager()) parts.getOrNull(1)?.let { workState.setValue(it) }
            if (target.isWorkPager()) communityState.setValue(parts.getOrNull(3).orEmpty())
            if (target == Destination.SERVER_CREATOR) parts.getOrNull(2)?.let { creatorState.setValue(it) }
        }.let { parts -> Destination.valueOf(parts.first()) }
    } else Destination.MAIN
    destinationState.setValue(destination)
}
internal fun openMain(pendingState: MutableState<String>, stackState: MutableState<List<String>>, destinationState: MutableState<Destination>, tabState: MutableState<MainTab>, tab: MainTab) {
    // Clearing the pending snapshot means a later leaveCreation falls back to the HOME tab.
    pendingState.setValue(""); stackState.setValue(emptyList()); destinationState.setValue(Destination.MAIN); tabState.setValue(tab)
}
internal fun openCreation(destinationState: MutableState<Destination>, tabState: MutableState<MainTab>, workState: MutableState<String>, creatorState: MutableState<String>, communityState: MutableState<String>, stackState: MutableState<List<String>>, pendingState: MutableState<String>, payloadState: MutableState<String>, modeState: MutableState<CreationMode>, draftState: MutableState<String>, json: JSONObject) {
    // A missing or unknown mode throws here, before any state has changed.
    val mode = CreationMode.valueOf(json.getString("mode"))
    // A snapshot is taken only when leaving some other screen, so re-entering creation from the
    // create tab keeps the first return point.
    if (destinationState.value != Destination.MAIN || tabState.value != MainTab.CREATE) {
        pendingState.setValue(JSONObject().put("destination", destinationState.value.name).put("tab", tabState.value.name).put("work", workState.value).put("creator", creatorState.value).put("communityWorkEntry", communityState.value).put("stack", JSONArray(stackState.value)).toString())
    }
    // Each entry into creation starts with an empty draft.
    payloadState.setValue(json.toString()); modeState.setValue(mode); draftState.setValue("")
    destinationState.setValue(Destination.MAIN); tabState.setValue(MainTab.CREATE)
}
internal fun leaveCreation(pendingState: MutableState<String>, tabState: MutableState<MainTab>, destinationState: MutableState<Destination>, workState: MutableState<String>, creatorState: MutableState<String>, communityState: MutableState<String>, stackState: MutableState<List<String>>) {
    // A blank or unparsable snapshot becomes null. Pending is cleared in every case.
    val pending = pendingState.value.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
    pendingState.setValue("")
    // Without a snapshot, only the tab changes. The destination stays as it was.
    if (pending == null) { tabState.setValue(MainTab.HOME); return }
    // getString throws if "destination" or "tab" is missing, and pending has already been cleared
    // at that point. optString yields "" for missing fields.
    destinationState.setValue(Destination.valueOf(pending.getString("destination")))
    tabState.setValue(MainTab.valueOf(pending.getString("tab")))
    workState.setValue(pending.optString("work"))
    creatorState.setValue(pending.optString("creator"))
    communityState.setValue(pending.optString("communityWorkEntry"))
    // A missing "stack" array restores an empty back stack.
    val savedStack = pending.optJSONArray("stack")?.let { array -> List(array.length()) { index -> array.getString(index) } }.orEmpty()
    stackState.setValue(ArrayList(savedStack))
}
private fun <T> MutableState<T>.setValue(value: T) { this.value = value }
@Composable
internal fun PremiumAuroraBackground() {
    // Draws the shared backdrop with its animation turned off.
    LanhuBackdrop()
}
