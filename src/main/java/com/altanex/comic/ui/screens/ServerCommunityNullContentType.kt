/*
 * A content-type function that returns null for every item, so all items share one type.
 */
package com.altanex.comic.ui.screens

private object ServerCommunityNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
