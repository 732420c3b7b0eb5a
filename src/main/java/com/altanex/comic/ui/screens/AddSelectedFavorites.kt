/*
 * Favorites each target, cloud items by id and local ones by asset. It then reloads the loaded
 * cloud pages if any cloud item was saved, removes the saved keys from the selection and shows a
 * snackbar.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.AssetFavorites
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun addSelectedFavorites(
    targets: List<CreationLibraryItem>,
    mediaPager: ServerPagedRows,
    scope: CoroutineScope,
    server: ServerSession,
    workspace: LocalWorkspace,
    ownerKey: String,
    selected: MutableState<List<String>>,
    snackbar: SnackbarHostState
) {
    targets.forEach { item ->
        checkOwner(ownerKey, server)
        val cloud = item.cloud
        if (cloud != null) {
            AssetFavorites.setCloud(server, workspace, cloud.getString("id"), true)
        } else {
            item.local?.let { AssetFavorites.setLocal(server, workspace, it, true) }
        }
    }
    // Checked again after the loop, before any shared state changes.
    checkOwner(ownerKey, server)
    if (targets.any { it.cloud != null }) mediaPager.refreshLoaded()
    val savedKeys = targets.map { it.key }.toSet()
    setSelectedKeys(selected, selectedKeys(selected).filterNot { it in savedKeys })
    // Launched separately because showSnackbar suspends until dismissal and would otherwise keep
    // this function from returning.
    scope.launch { showFavoriteSnackbar(snackbar) }
}
