/*
 * Holds an icon, eleven texts, an option list, three String callbacks, three actions, a flag and
 * two Int flag words, and acts as a (Composer, Int) function that calls supportScreensContent6.
 * Captured values go in constructor order, ending with changedFlags and defaultFlags.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

class SupportScreensKtExternalSyntheticLambda6(
    val icon: ImageVector,
    val firstText: String,
    val secondText: String,
    val thirdText: String,
    val options: List<String>,
    val fourthText: String,
    val firstCallback: (String) -> Unit,
    val fifthText: String,
    val secondCallback: (String) -> Unit,
    val sixthText: String,
    val seventhText: String,
    val eighthText: String,
    val thirdCallback: (String) -> Unit,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val ninthText: String,
    val tenthText: String,
    val eleventhText: String,
    val flag: Boolean,
    val thirdAction: () -> Unit,
    val changedFlags: Int,
    val defaultFlags: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        // The Composer and changed Int supplied by the caller go last, after the stored
        // changedFlags and defaultFlags, so supportScreensContent6 receives both the stored and
        // the new value.
        supportScreensContent6(
            icon, firstText, secondText, thirdText, options, fourthText, firstCallback, fifthText, secondCallback,
            sixthText, seventhText, eighthText, thirdCallback, firstAction, secondAction, ninthText, tenthText,
            eleventhText, flag, thirdAction, changedFlags, defaultFlags, composer, changed
        )
    }
}
