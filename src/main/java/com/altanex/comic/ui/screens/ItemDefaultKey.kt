/*
 * Key function that ignores its argument and always returns null.
 */
package com.altanex.comic.ui.screens

private object ItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
