/*
 * Wraps the caller's purchase notes composable so it can be emitted as the body of a lazy list
 * item.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PurchaseNotesItem(
    private val purchaseNotes: @Composable () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = purchaseNotes()
}
