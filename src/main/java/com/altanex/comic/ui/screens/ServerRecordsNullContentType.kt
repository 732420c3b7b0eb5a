package com.altanex.comic.ui.screens

/**
 * A singleton function that ignores its argument and always yields null for the content type.
 */
internal object ServerRecordsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
