/*
 * Toggles the open FAQ; expanded holds one question, so opening this one closes any other and a
 * repeat call closes it.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

private class HelpCenterFaqToggle(
    private val faq: FaqItem,
    private val expanded: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        expanded.value = if (expanded.value == faq.question) "" else faq.question
    }
}
