/*
 * Marks the captured notice read in the session, then makes it the selected value. The stored
 * value is the captured instance, not one read back from the session.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.model.VirtualNotice
import com.altanex.comic.model.VirtualSession

internal class VirtualNoticeMarkReadAndSelect(
    private val session: VirtualSession,
    private val notice: VirtualNotice,
    private val selected: androidx.compose.runtime.MutableState<VirtualNotice?>,
) : Function0<Unit> {
    override fun invoke() {
        session.markRead(notice.id)
        selected.value = notice
    }
}
