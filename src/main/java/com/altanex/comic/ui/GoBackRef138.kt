package com.altanex.comic.ui

import androidx.compose.runtime.MutableState

// Bound reference to goBack with the navigation state it works on.
private class GoBackRef138(private val backStack: MutableState<List<String>>, private val serverWorkId: MutableState<String>, private val communityWorkEntry: MutableState<String>, private val serverCreatorId: MutableState<String>, private val destination: MutableState<Destination>) : () -> Unit { override fun invoke() { goBack(backStack, serverWorkId, communityWorkEntry, serverCreatorId, destination) } }
