/*
 * Renders one editable profile row for either the bio or the nickname, chosen by comparing
 * editorState with a fixed literal. The chosen field reads its text from bioState or nicknameState
 * and writes accepted edits back to that same state, so the caller owns the text and sees every
 * change. busyState disables the text field and the clear button together. The nickname layout
 * shows its counter beside the field, while the bio layout adds a footer row with a clear button
 * and the counter.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.ProfileTextRules
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.lanhuFontFamily
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/**
 * Holds only references to caller-owned states and reads them on each invocation, so changes made
 * elsewhere appear on the next recomposition.
 */
internal class ServerProfileEditorItemContent(
    private val editorState: MutableState<String>,
    private val bioState: MutableState<String>,
    private val nicknameState: MutableState<String>,
    private val busyState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val bioField = editorState.value == "\u7b80\u4ecb"
        val savedValue = if (bioField) bioState.value else nicknameState.value
        // The same limit feeds both the edit check and the counter: 15 for the bio, 20 for the
        // nickname.
        val maxLength = if (bioField) ProfileTextRules.BIO_LIMIT else ProfileTextRules.NICKNAME_LIMIT
        // Height is fixed at 230 dp for the bio. For the nickname it is one 21 sp line converted
        // to dp plus 40 dp, with a floor of 60 dp. At font scale 1 that gives 21 + 40 = 61 dp.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (bioField) 230.dp else maxOf(60.dp, with(LocalDensity.current) { 21.sp.toDp() } + 40.dp))
                .background(Color(0xFF151521))
                .padding(12.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // Weight 1f gives this row all the Column height left after the bio footer, which
            // keeps the footer at the bottom.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                val enabled = !busyState.value
                val singleLine = !bioField
                // The field is controlled, since its value is always savedValue. A rejected edit
                // leaves the state unchanged, and the field redraws the old text.
                BasicTextField(
                    value = savedValue,
                    onValueChange = { newValue ->
                        if (ProfileTextRules.acceptsEdit(savedValue, newValue, maxLength)) {
                            // Writes only to the state that savedValue was read from, which keeps
                            // the displayed text and the stored text in step.
                            if (bioField) {
                                bioState.value = newValue
                            } else {
                                nicknameState.value = newValue
                            }
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .padding(8.dp)
                        .testTag(if (bioField) "server-profile-bio" else "server-profile-nickname"),
                    textStyle = TextStyle(
                        color = paperWhite,
                        fontSize = 14.sp,
                        fontFamily = lanhuFontFamily,
                        lineHeight = 21.sp
                    ),
                    enabled = enabled,
                    readOnly = false,
                    cursorBrush = cyan.let { brush -> SolidColor(brush) },
                    singleLine = singleLine,
                    decorationBox = { innerTextField ->
                        Box(contentAlignment = if (bioField) Alignment.TopStart else Alignment.CenterStart) {
                            // The decoration box must call innerTextField for the field to appear.
                            // The Box aligns it top-left for the multi-line bio and centres it
                            // vertically for the single-line nickname.
                            innerTextField()
                        }
                    }
                )
                // The nickname counter sits beside the field with 8 dp top padding, matching the
                // field's own padding so both line up.
                if (!bioField) {
                    Text(
                        text = "${ProfileTextRules.length(savedValue)}/$maxLength",
                        modifier = Modifier.padding(top = 8.dp),
                        color = mutedWhite,
                        fontSize = 14.sp
                    )
                }
            }
            if (bioField) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The clear button appears only when there is text to clear and is disabled
                    // while busyState is true. Clicking it sets the bio to empty, which also
                    // removes the button on the next recomposition.
                    if (savedValue.isNotEmpty()) {
                        ProfileClearTextButton(
                            enabled = !busyState.value,
                            onClick = { bioState.value = "" }
                        )
                    }
                    // The spacer pushes the counter to the right edge whether or not the clear
                    // button is shown.
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = "${ProfileTextRules.length(savedValue)}/$maxLength",
                        color = mutedWhite,
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}
