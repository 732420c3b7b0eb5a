/*
 * Shared Compose pieces for account editing forms: a full-height scrolling layout, a single-line
 * styled text field, and a consent row with tappable text. The layout measures the space it gets
 * and passes its content a flag saying whether that height is short. The field and the row hold no
 * state of their own; they show the values the caller passes in and report edits only through
 * their callbacks, so the caller must store the new value and pass it back.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.ui.components.designInsetGlassEdge
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.inkSurface
import com.altanex.comic.ui.theme.lanhuFontFamily
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

internal val SettingsPageBackground = Color(0xFF151521)

@Composable
internal fun AccountEditorLayout(content: @Composable ColumnScope.(Boolean) -> Unit) {
    // imePadding comes before measuring, so maxHeight below is the space left above the on-screen
    // keyboard.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
    ) {
        val scrollState = rememberScrollState()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState)
                .heightIn(min = maxHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Opening the keyboard can flip this flag: for example, a 460.dp area gives true,
            // while exactly 500.dp gives false.
            val compactHeight = this@BoxWithConstraints.maxHeight < 500.dp
            content(compactHeight)
        }
    }
}

@Composable
internal fun AccountFormField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    enabled: Boolean = true,
    numeric: Boolean = false,
    testTag: String = "",
) {
    // The field is controlled, so if onChange does not update value, typed characters are dropped
    // on the next recomposition.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(inkSurface)
            .designInsetGlassEdge()
            .border(0.5.dp, inkLine, RoundedCornerShape(10.dp))
            .semantics {
                // The label serves both as the accessibility description and as the placeholder
                // text shown below.
                contentDescription = label
            }
            .then(if (testTag.isBlank()) Modifier else Modifier.testTag(testTag)),
        enabled = enabled,
        textStyle = TextStyle(
            color = if (enabled) paperWhite else mutedWhite,
            fontSize = 14.sp,
            fontFamily = lanhuFontFamily,
            lineHeight = 21.sp,
        ),
        keyboardOptions = KeyboardOptions(
            keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text,
        ),
        singleLine = true,
        cursorBrush = SolidColor(cyan),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp, vertical = 13.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn only while the value is empty, layered in the same Box
                // under the editable text.
                if (value.isEmpty()) {
                    Text(
                        text = label,
                        color = mutedWhite,
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                    )
                }
                // The decoration box must call innerTextField, or the editable text and cursor are
                // never drawn.
                innerTextField()
            }
        },
    )
}

@Composable
internal fun AccountConsentRow(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    text: String,
    tag: String,
    enabled: Boolean = true,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The indicator gets the same checked, onChange and enabled values and carries the test
        // tag, so tests target it rather than the text.
        LanhuChoiceIndicator(
            checked,
            onChange,
            Modifier.testTag(tag),
            enabled,
        )
        Spacer(Modifier.width(7.dp))
        Text(
            text = text,
            modifier = Modifier
                .weight(1f)
                .clickable(enabled = enabled) { onChange(!checked) }
                .padding(vertical = 10.dp),
            color = mutedWhite,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}
