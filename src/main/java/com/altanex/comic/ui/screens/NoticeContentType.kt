/*
 * Gives every index a null content type, so all items share one.
 */
package com.altanex.comic.ui.screens

internal class NoticeContentType(
    private val items: List<Notice>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
