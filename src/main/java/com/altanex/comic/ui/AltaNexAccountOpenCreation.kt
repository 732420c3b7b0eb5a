/*
 * Adapts a callback that receives a JSONObject into a call to altaNexAccountOpenCreation. Ten
 * state holders are fixed when it is built: a Destination, a MainTab, six nullable strings, a
 * string list and a nullable CreationMode. The JSON object supplied on each call is added to them.
 */
package com.altanex.comic.ui

import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.MainTab
import org.json.JSONObject

/**
 * The fields are private vals set once, so one instance can be created and reused while the states
 * inside the holders keep changing.
 */
private class AltaNexAccountOpenCreation(
    private val destination: androidx.compose.runtime.MutableState<Destination>,
    private val currentTab: androidx.compose.runtime.MutableState<MainTab>,
    private val serverWorkId: androidx.compose.runtime.MutableState<String?>,
    private val serverCreatorId: androidx.compose.runtime.MutableState<String?>,
    private val communityWorkEntry: androidx.compose.runtime.MutableState<String?>,
    private val backStack: androidx.compose.runtime.MutableState<List<String>>,
    private val creationOrigin: androidx.compose.runtime.MutableState<String?>,
    private val selectedSpecJson: androidx.compose.runtime.MutableState<String?>,
    private val selectedCreationMode: androidx.compose.runtime.MutableState<CreationMode?>,
    private val selectedTemplatePrompt: androidx.compose.runtime.MutableState<String?>,
) : Function1<JSONObject, Unit> {
    /**
     * creation is appended after all ten holders. Arguments 3–5, 7, 8 and 10 share the type
     * MutableState<String?>, so their order here must match the target's parameters exactly,
     * because the compiler cannot catch a swap.
     */
    override fun invoke(creation: JSONObject) = altaNexAccountOpenCreation(destination, currentTab, serverWorkId, serverCreatorId, communityWorkEntry, backStack, creationOrigin, selectedSpecJson, selectedCreationMode, selectedTemplatePrompt, creation)
}
