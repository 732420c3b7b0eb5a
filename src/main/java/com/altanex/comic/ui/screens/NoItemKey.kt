/*
 * Key provider that returns null for every index and ignores its argument.
 */
package com.altanex.comic.ui.screens

private class NoItemKey : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null
}
