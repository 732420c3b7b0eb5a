/*
 * A key function that returns null for every item it is given.
 */
package com.altanex.comic.ui.screens

object DefaultItemKey : Function1<Any?, Any?> {
    public override fun invoke(index: Any?): Any? {
        return null
    }
}
