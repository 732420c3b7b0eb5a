/*
 * Returns null as the content type for any input.
 */
package com.altanex.comic.ui.screens

internal object ServerConnectionsDefaultContentType : Function1<Any?, Nothing?> {

    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
