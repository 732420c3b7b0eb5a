/*
 * Holds a submit button's label, enabled flag and callback and renders it inside lazy lists.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class SupportSubmitItem(
    private val submitLabel: String,
    private val canSubmit: Boolean,
    private val onSubmit: () -> Unit,
) {
    /**
     * Only callable from composable code within a lazy item.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SubmitButton(submitLabel, canSubmit, onSubmit)
    }
}
