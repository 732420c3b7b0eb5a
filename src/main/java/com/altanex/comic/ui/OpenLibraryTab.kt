/*
 * Switches to the library tab by calling openMain with MainTab.LIBRARY and the same four
 * navigation state holders unchanged.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.MutableState
import com.altanex.comic.model.MainTab

private suspend fun openLibraryTab(creationOrigin: MutableState<String>, backStack: MutableState<List<String>>, destination: MutableState<Destination>, currentTab: MutableState<MainTab>) = openMain(creationOrigin, backStack, destination, currentTab, MainTab.LIBRARY)
