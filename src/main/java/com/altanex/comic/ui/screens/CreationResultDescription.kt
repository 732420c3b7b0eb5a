/*
 * The description block under a creation result: the prompt, collapsed to two lines until
 * expanded, then the parameter summary and, when given, the style and an edit link.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite

/**
 * Tapping the block asks for the other expanded state. A blank summary or style is not shown.
 */
@Composable
internal fun CreationResultDescription(
    prompt: String,
    isVideo: Boolean,
    summary: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    style: String = "",
    onEdit: (() -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxWidth().clickable { onExpandedChange(!expanded) },
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            prompt,
            color = PaperWhite,
            fontSize = 14.sp,
            lineHeight = 21.sp,
            maxLines = if (expanded) Int.MAX_VALUE else 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (summary.isNotBlank()) Text("${if (isVideo) "视频" else "图片"}参数：$summary", color = MutedWhite, fontSize = 12.sp)
        if (expanded && style.isNotBlank()) Text("风格：$style", color = MutedWhite, fontSize = 12.sp)
        Text(if (expanded) "收起" else "展开", color = MutedWhite, fontSize = 11.sp)
        if (onEdit != null) Text("重新编辑", Modifier.clickable(onClick = onEdit), color = Cyan, fontSize = 12.sp)
    }
}
