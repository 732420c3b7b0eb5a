/*
 * Shows a dark modal bottom sheet where the user picks one of four creation modes. Each mode's row
 * is enabled only when the availability holder reports that mode as AVAILABLE. The holder from
 * rememberCreationEntryAvailability drives each row's status, its waiting or unavailable label,
 * and a retry button shown once its check has failed. Tapping an enabled row passes the mode to
 * onChoose, while the close icon and dismiss requests both go to onDismiss. CreationEntryGlyph
 * supplies the round icon in each row.
 */
package com.altanex.comic.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.R
import com.altanex.comic.model.CreationMode
import com.altanex.comic.ui.screens.CreationAvailability
import com.altanex.comic.ui.screens.DarkSheetSystemBars
import com.altanex.comic.ui.screens.rememberCreationEntryAvailability
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun CreationEntrySheet(onDismiss: () -> Unit, onChoose: (CreationMode) -> Unit) {
    // The holder is remembered across recompositions, so its status, failed flag and retry
    // callback stay tied to this sheet while it is shown.
    val availability = rememberCreationEntryAvailability()
    // skipPartiallyExpanded opens the sheet fully at once, and dragHandle is null, so the header's
    // close button and a dismiss request are the ways out.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = Color(0xFF20202B),
        dragHandle = null,
    ) {
        // Placed inside the sheet content so the system bar styling applies while the sheet is on
        // screen.
        DarkSheetSystemBars()
        // Vertical scrolling keeps all four rows and the retry area reachable when the sheet has
        // less height than its content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("creation-entry-sheet")
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is centered across the full width while the close button is aligned to the
            // end, so the button does not push the title off center.
            Box(Modifier.fillMaxWidth().heightIn(min = 50.dp), contentAlignment = Alignment.TopStart) {
                Text("创作生成", Modifier.align(Alignment.Center), color = paperWhite, fontSize = 17.sp, fontWeight = FontWeight.Medium, lineHeight = 25.5.sp)
                IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterEnd).size(40.dp)) {
                    Icon(Icons.Rounded.Close, contentDescription = "关闭", tint = paperWhite, modifier = Modifier.size(20.dp))
                }
            }
            // This list sets the row order on screen, and a mode left out of it gets no row.
            listOf(CreationMode.TEXT_VIDEO, CreationMode.IMAGE_VIDEO, CreationMode.TEXT_IMAGE, CreationMode.IMAGE_IMAGE).forEach { mode ->
                val status = availability.status(mode)
                // Any status other than AVAILABLE, including one still being checked, leaves the
                // row unclickable.
                val enabled = status == CreationAvailability.AVAILABLE
                // The test tag embeds mode.name, e.g. "creation-entry-TEXT_VIDEO", so each row can
                // be found on its own in UI tests.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 65.dp)
                        .testTag("creation-entry-${mode.name}")
                        .clickable(enabled = enabled) { onChoose(mode) }
                        .padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(43.dp).background(Color(0xFF34343F), CircleShape).border(0.4.dp, Color(0xFF77777D), CircleShape), contentAlignment = Alignment.Center) {
                        CreationEntryGlyph(mode, Modifier.size(24.dp))
                    }
                    Spacer(Modifier.width(15.dp))
                    Text(
                        when (mode) {
                            // The else branch covers IMAGE_IMAGE, the only remaining mode in the
                            // list above.
                            CreationMode.TEXT_VIDEO -> "文生视频"
                            CreationMode.IMAGE_VIDEO -> "图生视频"
                            CreationMode.TEXT_IMAGE -> "文生图"
                            else -> "图生图"
                        },
                        modifier = Modifier.weight(1f),
                        color = paperWhite,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 21.sp,
                    )
                    // An enabled row ends in a chevron, and a disabled row shows a status label in
                    // its place.
                    if (enabled) {
                        Icon(Icons.Rounded.ChevronRight, null, modifier = Modifier.size(19.dp), tint = Color(0xFF616168))
                    } else {
                        // UNAVAILABLE is checked first. Any other disabled status falls through to
                        // the failed flag, which chooses between the label for a failed check and
                        // the label for one still running.
                        Text(
                            if (status == CreationAvailability.UNAVAILABLE) "暂未开放" else if (availability.failed) "待确认" else "正在确认",
                            color = mutedWhite,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
            // Keeps at least 40.dp of space at the bottom of the sheet whether or not the retry
            // button is shown.
            Box(Modifier.fillMaxWidth().heightIn(min = 40.dp), contentAlignment = Alignment.Center) {
                if (availability.failed) {
                    // retry is passed straight in as the click handler, and the button exists only
                    // while failed is true.
                    TextButton(onClick = availability.retry, modifier = Modifier.testTag("creation-entry-retry")) {
                        Text("重试", color = paperWhite, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun CreationEntryGlyph(mode: CreationMode, modifier: Modifier) {
    // Maps each mode to its row icon, and the else branch takes IMAGE_IMAGE, the only other mode
    // the sheet passes in.
    val drawable = when (mode) {
        CreationMode.TEXT_VIDEO -> R.drawable.lanhu_creation_text_video
        CreationMode.IMAGE_VIDEO -> R.drawable.lanhu_creation_image_video
        CreationMode.TEXT_IMAGE -> R.drawable.lanhu_creation_text_image
        else -> R.drawable.lanhu_creation_image_image
    }
    // contentDescription is null because the row's text label beside the icon already names the
    // mode.
    Image(painterResource(drawable), contentDescription = null, modifier = modifier)
}
