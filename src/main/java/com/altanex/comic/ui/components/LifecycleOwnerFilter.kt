/*
 * A predicate that is true only for LifecycleOwner instances; null gives false.
 */
package com.altanex.comic.ui.components

import androidx.lifecycle.LifecycleOwner

object LifecycleOwnerFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is LifecycleOwner
    }
}
