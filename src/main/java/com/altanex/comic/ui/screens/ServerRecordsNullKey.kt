package com.altanex.comic.ui.screens

/**
 * A singleton function that ignores its argument of any type and always returns null.
 */
internal object ServerRecordsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
