/*
 * Card open action that passes the work and list path to the filtered callback, then passes the
 * work to the plain callback.
 */
package com.altanex.comic.ui.screens

import kotlin.Unit
import kotlin.jvm.functions.Function1

internal class ServerPostsCardAction(
    private val onOpenFilteredWork: (Any?, String) -> Unit,
    private val listPath: String,
    private val onOpenWork: (Any?) -> Unit,
) : Function1<Any?, Unit> {
    override fun invoke(work: Any?) {
        onOpenFilteredWork(work, listPath); onOpenWork(work)
    }
}
