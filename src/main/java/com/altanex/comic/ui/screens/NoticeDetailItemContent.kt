/*
 * Lazy-list item that draws one notice's Triple inside a ProCard, using NoticeDetailProCardContent
 * as the card's column content.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.altanex.comic.ui.components.ProCard

internal class NoticeDetailItemContent(
    private val detail: Triple<String, String, String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ProCard { NoticeDetailProCardContent(detail)(this) }
    }
}
