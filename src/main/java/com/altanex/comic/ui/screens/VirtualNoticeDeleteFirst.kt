/*
 * Click handler that asks the session to delete the captured notice, identified only by its id.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.model.VirtualNotice
import com.altanex.comic.model.VirtualSession

internal class VirtualNoticeDeleteFirst(
    private val session: VirtualSession,
    private val notice: VirtualNotice,
) : Function0<Unit> {
    override fun invoke() {
        session.deleteNotice(notice.id)
    }
}
