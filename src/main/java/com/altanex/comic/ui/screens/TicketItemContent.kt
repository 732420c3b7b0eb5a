/*
 * Draws one row of a lazy ticket list. It looks up the JSON ticket at the given index, tags the
 * row for tests with the ticket id, and shows it as a clickable card. A click writes the ticket
 * into the shared selectedState, so anything observing that state reacts to the selection.
 * kindState is read while drawing to choose which field gives the summary. The card shows the
 * ticket number, status, summary and creation date, then a details hint that changes when a reply
 * exists. Each group or trace start is paired with an end, and that pairing must be kept.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import com.altanex.comic.ui.components.ProCard
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import org.json.JSONObject

/**
 * items is indexed directly by the lazy-list position, so it must be the same list, with the same
 * size and order, that the list was built from. An index past its end throws.
 */
class TicketItemContent(
    private val items: List<JSONObject>,
    private val selectedState: MutableState<JSONObject?>,
    private val kindState: MutableState<String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        // When the scope's flag bits (mask 6) are zero, meaning unknown, the composer is asked
        // whether the scope changed. It records 4 if the scope changed and 2 if not. Otherwise the
        // incoming flags are kept. For example, $changed 0 with an unchanged scope gives 2.
        val resolvedFlags: Int =
            `$changed` or if ((`$changed` and 6) == 0) (if (`$composer`.changed(`$this$items`)) 4 else 2) else `$changed`
        // The index is resolved the same way in the bits masked by 48: 32 if it differs from last
        // time, 16 if not. Continuing the example, an unchanged index turns 2 into 18.
        val finalChanged =
            resolvedFlags or if ((resolvedFlags and 48) == 0) (if (`$composer`.changed(index)) 32 else 16) else resolvedFlags
        // The body is skipped only when the flags masked by 147 equal 146 exactly and the composer
        // is skipping. In that case none of the card code below runs.
        if ((finalChanged and 147) == 146 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            // The trace calls run only while a trace is being recorded. Each start is matched by
            // traceEventEnd at the end of the same branch.
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    finalChanged,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }

            // No bounds check is done here, so an index outside items throws.
            val ticket = items.get(index)
            // Opens the row's replaceable group, which is closed after the card is emitted.
            `$composer`.startReplaceGroup(373662539)
            // The tag is "ticket-" followed by the id, so id "42" gives "ticket-42". getString
            // throws when the id key is absent, so every ticket needs one.
            val ticketTestTag =
                Modifier.testTag("ticket-" + ticket.getString("id"))
            // Inner group that holds only the remembered click handler.
            `$composer`.startReplaceGroup(1951717806)
            // The handler is rebuilt when selectedState changes or when a different ticket
            // instance (compared by identity) lands in this slot. Without this, a reused row could
            // keep a lambda that selects an older ticket.
            val invalid =
                (`$composer`.changed(selectedState) or `$composer`.changedInstance(ticket))
            var value =
                `$composer`.rememberedValue()
            // Composer.Empty means nothing has been stored in this slot yet, as on the first
            // composition.
            if (invalid || value === Composer.Empty) {
                // Clicking a card selects its ticket
                val tmp =
                    { selectedState.value = ticket }
                `$composer`.updateRememberedValue(tmp)
                value = tmp
            }

            // The cast is always valid, because this slot only ever stores the selection lambda.
            val onClick = value as Function0<Unit?>
            `$composer`.endReplaceGroup()
            // The card's modifier carries both the test tag and the click. The body lambda is
            // remembered under a fixed key so it can be reused across recompositions.
            ProCard(
                ticketTestTag.clickable(onClick = onClick),
                null,
                rememberComposableLambda(
                    -1130041124,
                    true,
                    { `$this$ProCard`: ColumnScope, `$composer`: Composer, `$changed`: Int ->
                        if ((`$changed` and 17) == 16 && `$composer`.skipping) {
                            `$composer`.skipToGroupEnd()
                        } else {
                            if (isTraceInProgress()) {
                                traceEventStart(
                                    -1130041124,
                                    `$changed`,
                                    -1,
                                    "com.altanex.comic.ui.screens.ServerTicketsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ServerTicketsScreen.kt:55)",
                                )
                            }

                            // The ticket number is the card's first line, in cyan.
                            TextKt.`Text--4IGK_g`(
                                ticketText(ticket, "ticket_no"),
                                null as Modifier?,
                                cyan,
                                0L,
                                null as FontStyle?,
                                null as FontWeight?,
                                null as FontFamily?,
                                0L,
                                null as TextDecoration?,
                                null as TextAlign?,
                                0L,
                                0,
                                false,
                                0,
                                0,
                                null,
                                null as TextStyle?,
                                `$composer`,
                                0,
                                0,
                                131066,
                            )
                            TextKt.`Text--4IGK_g`(
                                ticketStatus(ticket.optString("status")),
                                null as Modifier?,
                                paperWhite,
                                0L,
                                null as FontStyle?,
                                null as FontWeight?,
                                null as FontFamily?,
                                0L,
                                null as TextDecoration?,
                                null as TextAlign?,
                                0L,
                                0,
                                false,
                                0,
                                0,
                                null,
                                null as TextStyle?,
                                `$composer`,
                                0,
                                0,
                                131066,
                            )
                            TextKt.`Text--4IGK_g`(
                                ticketText(
                                    ticket,
                                    if (kindState.value == "feedback") "body" else "description",
                                ).ifBlank({ ticketText(ticket, "reason") }),
                                null as Modifier?,
                                mutedWhite,
                                0L,
                                null as FontStyle?,
                                null as FontWeight?,
                                null as FontFamily?,
                                0L,
                                null as TextDecoration?,
                                null as TextAlign?,
                                0L,
                                0,
                                false,
                                2,
                                0,
                                null,
                                null as TextStyle?,
                                `$composer`,
                                0,
                                3072,
                                122874,
                            )
                            TextKt.`Text--4IGK_g`(
                                serverDate(ticketText(ticket, "created_at")),
                                null as Modifier?,
                                mutedWhite,
                                0L,
                                null as FontStyle?,
                                null as FontWeight?,
                                null as FontFamily?,
                                0L,
                                null as TextDecoration?,
                                null as TextAlign?,
                                0L,
                                0,
                                false,
                                0,
                                0,
                                null,
                                null as TextStyle?,
                                `$composer`,
                                0,
                                0,
                                131066,
                            )
                            // A non-blank reply switches the footer to a cyan hint saying a reply
                            // exists. Without a reply, a muted "view details" hint is shown.
                            if (ticketText(ticket, "reply").isNotBlank()) {
                                // The two branches use different group keys. When a reply appears
                                // or disappears, the footer's slots are then replaced rather than
                                // reused by the other branch.
                                `$composer`.startReplaceGroup(1357233903)
                                TextKt.`Text--4IGK_g`(
                                    "已有处理回复 · 查看详情",
                                    null as Modifier?,
                                    cyan,
                                    0L,
                                    null as FontStyle?,
                                    null as FontWeight?,
                                    null as FontFamily?,
                                    0L,
                                    null as TextDecoration?,
                                    null as TextAlign?,
                                    0L,
                                    0,
                                    false,
                                    0,
                                    0,
                                    null,
                                    null as TextStyle?,
                                    `$composer`,
                                    6,
                                    0,
                                    131066,
                                )
                                `$composer`.endReplaceGroup()
                            } else {
                                `$composer`.startReplaceGroup(1357235758)
                                TextKt.`Text--4IGK_g`(
                                    "查看详情 ›",
                                    null as Modifier?,
                                    mutedWhite,
                                    0L,
                                    null as FontStyle?,
                                    null as FontWeight?,
                                    null as FontFamily?,
                                    0L,
                                    null as TextDecoration?,
                                    null as TextAlign?,
                                    0L,
                                    0,
                                    false,
                                    0,
                                    0,
                                    null,
                                    null as TextStyle?,
                                    `$composer`,
                                    6,
                                    0,
                                    131066,
                                )
                                `$composer`.endReplaceGroup()
                            }

                            // Closes the card-body trace event that was opened when tracing was
                            // active.
                            if (isTraceInProgress()) {
                                traceEventEnd()
                            }
                        }
                    },
                    `$composer`,
                    54,
                ),
                `$composer`,
                384,
                2,
            )
            // Closes the row group opened before the test tag. This must happen before the row
            // trace ends.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
