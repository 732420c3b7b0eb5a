/*
 * Returns null for every index and ignores the index it is given.
 */
package com.altanex.comic.ui.screens

// Content type used for every item when none is given.
internal object HelpCenterDefaultKey : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null
}
