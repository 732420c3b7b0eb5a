/*
 * Turns an index into items[index] and passes that item to contentType, whose result may be null.
 */
package com.altanex.comic.ui.screens

private class EvidencePickerContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
