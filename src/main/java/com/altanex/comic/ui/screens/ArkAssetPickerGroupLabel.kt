package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Group entry: check mark for the selected group, its name and its kind.
internal fun ArkAssetPickerGroupLabel(
    group: JSONObject,
    groupId: MutableState<String?>,
): @Composable RowScope.() -> Unit = {
    Text(
        text = (if (groupId.value == group.optString("id")) "✓ " else "") + group.optString("name") + " · " + (if (group.optString("type") == "LivenessFace") "本人肖像" else "虚拟素材"),
    )
}
