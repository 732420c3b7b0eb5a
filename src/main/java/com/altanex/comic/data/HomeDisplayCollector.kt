/*
 * Collects home display events and applies their visibility and version to the session only while
 * owner is still the session's current connection.
 */
package com.altanex.comic.data

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class HomeDisplayCollector(
    private val receivedEvent: Ref.BooleanRef,
    private val session: ServerSession,
    private val owner: ServerSession.Connection
) : FlowCollector<HomeDisplayEvent> {
    override suspend fun emit(value: HomeDisplayEvent) {
        receivedEvent.element = true
        synchronized(session.stateLock) {
            // Identity comparison: a collector from an earlier connection drops its events, though
            // receivedEvent is still set.
            if (session.connection !== owner) return
            session.applyHomeDisplay(value.visible, value.version)
        }
    }
}
