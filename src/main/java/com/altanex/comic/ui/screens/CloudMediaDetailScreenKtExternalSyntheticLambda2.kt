/*
 * Wraps a call to cloudMediaDetailScreenContent in an object that can be invoked later with just a
 * Composer and an Int. The media, two flags, label, seven callbacks and the changed, changed1 and
 * defaults values are all fixed when the object is built.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composer
import org.json.JSONObject

// Forwards the captured arguments, together with the composer and flags it is invoked with.
class CloudMediaDetailScreenLambda(
    val media: JSONObject,
    val primaryFlag: Boolean,
    val label: String,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val fourthAction: () -> Unit,
    val secondaryFlag: Boolean,
    val fifthAction: () -> Unit,
    val sixthAction: () -> Unit,
    val seventhAction: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Composer, Int, Any?> {
    /**
     * The stored fields are passed in constructor order, with composer and flags appended last,
     * and the result of cloudMediaDetailScreenContent is returned unchanged.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return cloudMediaDetailScreenContent(this.media, this.primaryFlag, this.label, this.firstAction, this.secondAction, this.thirdAction, this.fourthAction, this.secondaryFlag, this.fifthAction, this.sixthAction, this.seventhAction, this.changed, this.changed1, this.defaults, composer, flags)
    }
}
