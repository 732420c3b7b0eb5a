/*
 * Key function that ignores its item and always returns null.
 */
package com.altanex.comic.ui.screens

private object ServerCreatorNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
