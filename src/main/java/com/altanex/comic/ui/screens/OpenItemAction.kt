/*
 * Click handler that opens a cloud row when one is present, and otherwise passes the local asset's
 * id to the manage-work callback.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.model.LocalAsset
import org.json.JSONObject

private class OpenItemAction(
    private val row: JSONObject?,
    private val asset: LocalAsset?,
    private val selectedCloudJson: MutableState<String>,
    private val onManageWork: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        row?.let { openCloud(selectedCloudJson, it) } ?: asset?.let { onManageWork(it.id) }
    }
}
