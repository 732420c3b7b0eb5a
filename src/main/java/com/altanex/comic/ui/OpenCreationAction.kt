/*
 * Wraps `altaNexAccountAppOpenCreation` as a one-argument function of a creation `JSONObject`.
 * The holder states it needs are bound once at construction, so a caller can pass a single
 * callback. Each call forwards the same destination, tab, back stack, work and selection holders
 * together with the given creation, and that function decides how they change.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.MainTab
import org.json.JSONObject

/**
 * Holds references to shared state holders, not copies of their values, so every call writes to
 * the live app state.
 */
private class OpenCreationAction(
    private val destination: MutableState<Destination>,
    private val currentTab: MutableState<MainTab>,
    private val serverWorkId: MutableState<String>,
    private val serverCreatorId: MutableState<String>,
    private val communityWorkEntry: MutableState<String>,
    private val backStack: MutableState<List<String>>,
    private val creationOrigin: MutableState<String>,
    private val selectedSpecJson: MutableState<String>,
    private val selectedCreationMode: MutableState<CreationMode>,
    private val selectedTemplatePrompt: MutableState<String>
) : (JSONObject) -> Unit {
    /**
     * Each invocation is independent; the creation object is passed through unchanged by name.
     */
    override fun invoke(creation: JSONObject) {
        altaNexAccountAppOpenCreation(
            destination = destination,
            currentTab = currentTab,
            serverWorkId = serverWorkId,
            serverCreatorId = serverCreatorId,
            communityWorkEntry = communityWorkEntry,
            backStack = backStack,
            creationOrigin = creationOrigin,
            selectedSpecJson = selectedSpecJson,
            selectedCreationMode = selectedCreationMode,
            selectedTemplatePrompt = selectedTemplatePrompt,
            creation = creation,
        )
    }
}
