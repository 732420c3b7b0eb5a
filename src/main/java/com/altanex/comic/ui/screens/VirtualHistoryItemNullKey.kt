/*
 * Item function that ignores its argument and always returns null.
 */
package com.altanex.comic.ui.screens

object VirtualHistoryItemNullKey : Function1<Any?, Void?> {
    override fun invoke(value: Any?): Void? = null
}
