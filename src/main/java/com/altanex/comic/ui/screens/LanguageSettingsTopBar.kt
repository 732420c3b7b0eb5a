/*
 * Renders a top bar as a lazy list item, with a back action and a done action that reports the
 * current value of the shared language state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.altanex.comic.ui.components.DetailTopBar

internal class LanguageSettingsTopBar(
    private val onBack: () -> Unit,
    private val onSaved: (String) -> Unit,
    private val language: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DetailTopBar(
            title = "语言",
            onBack = onBack,
            actionLabel = "完成",
            onAction = remember(onSaved, language) {
                { onSaved(language.value) }
            },
        )
    }
}
