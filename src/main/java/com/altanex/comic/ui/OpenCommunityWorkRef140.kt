package com.altanex.comic.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

// Bound reference to openCommunityWork; takes the work id, creator id and entry.
private class OpenCommunityWorkRef140(private val pageStateHolder: SaveableStateHolder, private val destination: MutableState<Destination>, private val backStack: MutableState<List<String>>, private val serverWorkId: MutableState<String>, private val serverCreatorId: MutableState<String>, private val communityWorkEntry: MutableState<String>) : (String, String, String) -> Unit { override fun invoke(workId: String, creatorId: String, entry: String) { altaNexAccountAppOpenCommunityWork(pageStateHolder = pageStateHolder, destination = destination, backStack = backStack, serverWorkId = serverWorkId, serverCreatorId = serverCreatorId, communityWorkEntry = communityWorkEntry, workId = workId, creatorId = creatorId, entry = entry) } }
