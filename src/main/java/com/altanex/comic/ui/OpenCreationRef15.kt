package com.altanex.comic.ui

import androidx.compose.runtime.MutableState
import com.altanex.comic.model.MainTab
import org.json.JSONObject

// Bound reference to openCreation; takes the selected spec as JSON.
private class OpenCreationRef15(private val destination: MutableState<Destination>, private val currentTab: MutableState<MainTab>, private val serverWorkId: MutableState<String>, private val serverCreatorId: MutableState<String>, private val communityWorkEntry: MutableState<String>, private val backStack: MutableState<List<String>>, private val creationOrigin: MutableState<String>, private val selectedSpecJson: MutableState<String>, private val selectedCreationMode: MutableState<com.altanex.comic.model.CreationMode>, private val selectedTemplatePrompt: MutableState<String>) : (JSONObject) -> Unit { override fun invoke(spec: JSONObject) { altaNexAccountAppOpenCreation(destination = destination, currentTab = currentTab, serverWorkId = serverWorkId, serverCreatorId = serverCreatorId, communityWorkEntry = communityWorkEntry, backStack = backStack, creationOrigin = creationOrigin, selectedSpecJson = selectedSpecJson, selectedCreationMode = selectedCreationMode, selectedTemplatePrompt = selectedTemplatePrompt, creation = spec) } }
