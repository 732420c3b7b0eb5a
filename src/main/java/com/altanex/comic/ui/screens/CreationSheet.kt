/*
 * The creation screen's bottom sheet frame: a modal sheet in the creation colour, without a drag
 * handle, whose body is CreationSheetContent (centred title, close button, then the caller's
 * content) and whose insets are CreationSheetInsets. fixedHeight holds the sheet at height (still
 * capped below the status bar); otherwise height is only its maximum.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The background of creation sheets, the same as the creation entry sheet's. */
internal val creationSheetColor = Color(0xFF20202B)

/**
 * contentPadding is the space the title bar keeps above the caller's content. The sheet opens
 * fully expanded; the close button and a dismiss request both go to onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CreationSheet(
    title: String,
    onDismiss: () -> Unit,
    height: Dp,
    contentPadding: Dp,
    fixedHeight: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = creationSheetColor,
        dragHandle = null,
        contentWindowInsets = { CreationSheetInsets() },
    ) {
        // Passing the minimum height on makes the body fill a fixed-height sheet instead of
        // wrapping its content.
        BoxWithConstraints(
            Modifier.fillMaxWidth().then(if (fixedHeight) Modifier.height(height) else Modifier),
            propagateMinConstraints = fixedHeight,
        ) {
            CreationSheetContent(
                designMaxHeight = height,
                darkFooter = false,
                obscured = false,
                titleHeight = contentPadding,
                content = content,
                title = title,
                onDismiss = onDismiss,
            ).invoke(this)
        }
    }
}
