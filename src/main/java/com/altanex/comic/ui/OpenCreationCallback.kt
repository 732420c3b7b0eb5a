/*
 * Builds a callback that opens the creation flow for a JSON object it receives later.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.MainTab
import org.json.JSONObject

/**
 * The returned lambda captures the ten state holders, not their values, so openCreation reads and
 * writes current state whenever the lambda runs, with the received JSONObject passed last.
 */
private fun openCreationCallback(destination: MutableState<Destination>, currentTab: MutableState<MainTab>, serverWorkId: MutableState<String>, serverCreatorId: MutableState<String>, communityWorkEntry: MutableState<String>, backStack: MutableState<List<String>>, creationOrigin: MutableState<String>, selectedSpecJson: MutableState<String>, selectedCreationMode: MutableState<CreationMode>, selectedTemplatePrompt: MutableState<String>): (JSONObject) -> Unit = { placeholder ->
    openCreation(destination, currentTab, serverWorkId, serverCreatorId, communityWorkEntry, backStack, creationOrigin, selectedSpecJson, selectedCreationMode, selectedTemplatePrompt, placeholder)
}
