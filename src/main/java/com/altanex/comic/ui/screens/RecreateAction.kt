/*
 * Zero-argument action forwarding each call to the given onRecreate callback.
 */
package com.altanex.comic.ui.screens

private class RecreateAction(
    private val onRecreate: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onRecreate()
    }
}
