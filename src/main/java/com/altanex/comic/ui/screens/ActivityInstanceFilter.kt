/*
 * Predicate that is true only when the given value is an Activity.
 */
package com.altanex.comic.ui.screens

import android.app.Activity

object ActivityInstanceFilter : Function1<Any?, Boolean> {
    override operator fun invoke(value: Any?): Boolean {
        return value is Activity
    }
}
