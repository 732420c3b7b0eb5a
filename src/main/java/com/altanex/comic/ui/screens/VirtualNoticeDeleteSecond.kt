/*
 * Click handler that does the same as VirtualNoticeDeleteFirst: it deletes the captured notice
 * from the session by its id.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.model.VirtualNotice
import com.altanex.comic.model.VirtualSession

internal class VirtualNoticeDeleteSecond(
    private val session: VirtualSession,
    private val notice: VirtualNotice,
) : Function0<Unit> {
    override fun invoke() {
        session.deleteNotice(notice.id)
    }
}
