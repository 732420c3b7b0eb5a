/*
 * Shows the restored video references inside a lazy list item and routes its remove callback back
 * into the shared prompt and reference state holders.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.altanex.comic.model.ArkAssetReference
import com.altanex.comic.model.CreationMode

@Composable
internal fun LazyItemScope.RestoredVideoReferencesItem(
    assetReferences: List<ArkAssetReference>,
    assetError: String?,
    references: List<String>,
    prompt: MutableState<String>,
    mode: MutableState<CreationMode>,
    videoRefs: MutableState<List<String>>,
    imageRefs: MutableState<List<String>>,
    imageAssetRows: MutableState<String>,
    videoAssetRows: MutableState<String>,
    textVideoAssetRows: MutableState<String>,
) {
    // updatePromptReferences gets the current list and, as nextAssetReferences, the filtered one.
    // Removal matches on id, so every entry with the removed id is dropped, and an id that is not
    // in the list leaves it unchanged.
    RestoredVideoReferences(assetReferences, assetError) { removed ->
        // Drops the removed asset and rebuilds the prompt references from the remaining ones.
        updatePromptReferences(
            references, assetReferences, prompt, mode, videoRefs, imageRefs, imageAssetRows, videoAssetRows,
            textVideoAssetRows, nextAssetReferences = assetReferences.filter { it.id != removed.id },
        )
    }
}
