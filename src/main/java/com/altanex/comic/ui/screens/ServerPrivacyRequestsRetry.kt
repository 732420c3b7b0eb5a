/*
 * Adapts pager.retry into a no-argument callable for click handlers.
 */
package com.altanex.comic.ui.screens

class ServerPrivacyRequestsRetry(
    private val pager: ServerPagedRows
) : Function0<Unit> {
    override operator fun invoke() = pager.retry()
}
