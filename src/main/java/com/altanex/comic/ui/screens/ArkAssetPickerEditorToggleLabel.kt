package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Label of the button that opens or closes the asset editor.
internal fun ArkAssetPickerEditorToggleLabel(
    seedream: Boolean,
    editor: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    Text(
        text = if (editor.value) "收起素材管理" else if (seedream) "上传图片素材" else "上传与授权",
    )
}
