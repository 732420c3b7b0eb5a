/*
 * Renders one dropdown menu item per local prompt reference and, when one is tapped, splices that
 * reference's alias into the prompt text at the marker index. The class is itself a composable
 * column-scope lambda, so it can be passed directly as dropdown menu content. It holds the current
 * text value and marker position, and the two mutable states it writes back to. A selection
 * rewrites fieldValue, reports the new text through onPromptChange, and always clears
 * referenceMarker, whether or not the insertion fit.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.altanex.comic.model.VideoPromptReference

private class CreationPromptDropdownContent(
    private val localChoices: List<VideoPromptReference>,
    private val marker: Int?,
    private val textValue: TextFieldValue,
    private val editingLimit: Int,
    private val fieldValue: MutableState<TextFieldValue>,
    private val onPromptChange: (String) -> Unit,
    private val referenceMarker: MutableState<Int?>
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun ColumnScope.invoke() {
        localChoices.forEach { option ->
            val bitmap = rememberCreationReferenceBitmap(option.localUri.orEmpty(), targetSizePx = 96)
            val optionModifier = Modifier.testTag("creation-prompt-reference-option-${option.alias}")
            val optionText = ReferenceOptionContent(bitmap = bitmap, option = option)
            // The lambda is keyed on every value it reads. Without that, it would keep stale text
            // or a stale marker and splice the alias into an outdated prompt.
            val onClick = remember(marker, textValue, option, editingLimit, fieldValue, onPromptChange, referenceMarker) {
                { onReferenceSelected(marker, textValue, option, editingLimit, onPromptChange, fieldValue, referenceMarker) }
            }
            DropdownMenuItem(text = optionText, onClick = onClick, modifier = optionModifier)
        }
    }

    // Replaces the marker character with the chosen alias, keeping the caret after the insertion.
    private fun onReferenceSelected(marker: Int?, value: TextFieldValue, reference: VideoPromptReference, limit: Int, onPromptChange: (String) -> Unit, fieldValue: MutableState<TextFieldValue>, referenceMarker: MutableState<Int?>) {
        if (marker != null) {
            val trailing = value.text.substring(marker + 1)
            val prefix = when {
                // A space is appended after the alias only when the following character is not
                // whitespace. For example, with text "hi @" and marker 3, trailing is empty, so
                // alias "cat" gives "hi cat " with the caret at 7. With "hi @ x", nothing is added
                // and the result is "hi cat x".
                trailing.firstOrNull()?.isWhitespace() == true -> ""
                else -> " "
            }
            val insertion = reference.alias + prefix
            val next = value.text.replaceRange(marker, marker + 1, insertion).toString()
            // An insertion that would push the text past the limit is dropped silently; the text
            // stays as it was, but the marker below is still cleared.
            if (next.length <= limit) {
                fieldValue.value = TextFieldValue(text = next, selection = TextRange(marker + insertion.length))
                onPromptChange(next)
            }
        }
        referenceMarker.value = null
    }
}
