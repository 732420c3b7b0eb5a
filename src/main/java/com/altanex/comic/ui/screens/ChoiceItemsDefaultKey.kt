/*
 * A one-argument function that ignores its argument and returns null; INSTANCE provides one shared
 * object.
 */
package com.altanex.comic.ui.screens

import kotlin.jvm.internal.Lambda

// Default key for the choice items: none.
class ChoiceItemsDefaultKey : Lambda<Nothing?>(1), (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = ChoiceItemsDefaultKey()
    }
}
