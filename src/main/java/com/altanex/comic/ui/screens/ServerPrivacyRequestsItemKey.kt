/*
 * Returns null for any item, so no item gets an explicit key.
 */
package com.altanex.comic.ui.screens

object ServerPrivacyRequestsItemKey : Function1<Any?, Nothing?> {
    override operator fun invoke(value: Any?) = null
}
