/*
 * Caps publication text by UTF-16 units and steps back one unit when the cut would split a
 * surrogate pair.
 */
package com.altanex.comic.model

const val PUBLISH_TITLE_LIMIT = 30
const val PUBLISH_DESCRIPTION_LIMIT = 800

fun String.takePublicationText(limit: Int): String {
    if (length <= limit) return this
    // Avoid cutting a surrogate pair in half.
    val boundary = if (limit > 0 && this[limit - 1].isHighSurrogate() && this[limit].isLowSurrogate()) {
        // With limit 30 and an emoji at units 29 and 30, this keeps 29.
        limit - 1
    } else {
        limit
    }
    return take(boundary)
}

/** Same as [String.takePublicationText], called with the text as the first argument. */
@JvmName("takePublicationTextOf")
fun takePublicationText(text: String, limit: Int): String = text.takePublicationText(limit)
