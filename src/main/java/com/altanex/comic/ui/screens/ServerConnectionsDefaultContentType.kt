/*
 * Returns null as the content type for any input.
 */
package com.altanex.comic.ui.screens

internal object ServerConnectionsDefaultContentType : Function1<Any?, Nothing?> {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
