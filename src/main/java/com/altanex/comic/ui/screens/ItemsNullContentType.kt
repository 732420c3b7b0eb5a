/*
 * Lazy lists treat every item with this null type as one shared reuse group.
 */
package com.altanex.comic.ui.screens

/**
 * Default content type for list items: always null.
 */
object ItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
