/*
 * Click handler for a library tile. In management mode it toggles the item's key in the selection.
 * Otherwise it opens a task, a cloud row or a local work, in that priority.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.model.LocalAsset
import org.json.JSONObject

private class ToggleOrOpenAction(
    private val checked: Boolean,
    private val item: CreationLibraryItem,
    private val task: JSONObject?,
    private val onOpenTask: (String) -> Unit,
    private val row: JSONObject?,
    private val asset: LocalAsset?,
    private val onOpenWork: (Int) -> Unit,
    private val managing: MutableState<Boolean>,
    private val selected: MutableState<List<String>>,
    private val selectedCloudJson: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        when {
            isManaging(managing) ->
                setSelectedKeys(
                    selected,
                    selectedKeys(selected).let {
                        // checked is the tile's state before the click, so a checked item's key is
                        // removed and an unchecked one is added.
                        if (checked) it - item.key else it + item.key
                    }
                )
            task != null -> onOpenTask(task.getString("id"))
            row != null -> openCloud(selectedCloudJson, row)
            else -> asset?.let { onOpenWork(it.id) }
        }
    }
}
