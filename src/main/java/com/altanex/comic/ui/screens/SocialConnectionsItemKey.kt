/*
 * A function object that ignores its argument and always returns null.
 */
package com.altanex.comic.ui.screens

object SocialConnectionsItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
