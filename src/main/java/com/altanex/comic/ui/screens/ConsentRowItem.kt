/*
 * Draws the profile consent row, inset 12 dp horizontally and aligned to the top start, with its
 * agreed flag and busy flag both held in shared state passed in by the caller.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ConsentRowItem(
    private val agreedDelegate: MutableState<Boolean>,
    private val busyDelegate: MutableState<Boolean>,
) {
    @Composable
    fun Content(rowScope: LazyItemScope) {
        with(rowScope) {
            Box(Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.TopStart) {
                // Each toggle writes the new choice straight back to agreedDelegate; the last
                // argument is the inverse of busyDelegate, so it is true only while not busy.
                AccountConsentRow(agreedDelegate.value, { isAgreed -> agreedDelegate.value = isAgreed }, "同意保存资料，并在启用时交由阿里云审核", "profile-consent", !busyDelegate.value)
            }
        }
    }
}
