/*
 * Button label text that switches to a busy message while busyState is true.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.SubmitButtonLabel(busyState: MutableState<Boolean>) {
    Text(if (busyState.value) "处理中…" else "提交素材入库")
}
