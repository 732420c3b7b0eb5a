/*
 * Small pieces shared by the social bottom sheets: the pull handle, the close button, the
 * two-line empty state and the sticker and submit icons of the comment input.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.inkLine

/** The grabber bar centred in the sheet header. */
@Composable
internal fun SocialPullHandle(modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Box(Modifier.size(width = 36.dp, height = 4.dp).background(inkLine, RoundedCornerShape(2.dp)))
    }
}

/** The sheet's close button. */
@Composable
internal fun SocialCloseButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    IconButton(onClick, modifier.testTag("social-close")) { Icon(Icons.Outlined.Close, "关闭", tint = MutedWhite) }
}

/** The empty state of a social list: the empty illustration, a title and a hint below it. */
@Composable
internal fun SocialEmpty(title: String, hint: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SocialEmptyState(text = title, emphasized = true)
        Text(hint, color = MutedWhite, fontSize = 12.sp)
    }
}

/** The sticker icon beside the comment input. */
val socialStickerIcon: ImageVector get() = Icons.Outlined.EmojiEmotions

/** The submit icon of the comment input. */
val socialSubmitIcon: ImageVector get() = SocialSendIcon
