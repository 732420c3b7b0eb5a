/*
 * Captures an icon, eleven texts, an option list, three no-argument actions, three String
 * callbacks and a flag, and serves as a LazyListScope content block. Each invocation forwards
 * every captured value to supportScreensListContent5 in the same order the constructor takes them.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.graphics.vector.ImageVector

class SupportScreensKtExternalSyntheticLambda5(
    val icon: ImageVector,
    val firstText: String,
    val secondText: String,
    val thirdText: String,
    val firstAction: () -> Unit,
    val options: List<String>,
    val fourthText: String,
    val firstCallback: (String) -> Unit,
    val fifthText: String,
    val sixthText: String,
    val secondCallback: (String) -> Unit,
    val seventhText: String,
    val eighthText: String,
    val ninthText: String,
    val secondAction: () -> Unit,
    val tenthText: String,
    val thirdCallback: (String) -> Unit,
    val eleventhText: String,
    val flag: Boolean,
    val thirdAction: () -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // The receiving scope is appended as the last argument, after all captured values.
        supportScreensListContent5(
            icon, firstText, secondText, thirdText, firstAction, options, fourthText, firstCallback, fifthText,
            sixthText, secondCallback, seventhText, eighthText, ninthText, secondAction, tenthText, thirdCallback,
            eleventhText, flag, thirdAction, scope
        )
    }
}
