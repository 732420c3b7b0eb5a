/*
 * Places one share action in a FlowRow at a fixed width: invoke turns cellWidth into dp, wraps it
 * in Modifier.width and composes content with that modifier.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function3

private class ShareActionCell(
    private val content: Function3<Modifier, Composer, Int, Unit>,
    private val cellWidth: Float
    ) : Function3<FlowRowScope, Composer, Int, Unit> {
    override operator fun invoke(`$this$FlowRow`: FlowRowScope, `$composer`: Composer, `$changed`: Int) {
      // Mask 17 checks bits 0 and 4; the cell is skipped only when bit 4 is set, bit 0 is clear
      // and the composer is skipping.
      if ((`$changed` and 17) != 16 || !`$composer`.skipping) {
        if (isTraceInProgress()) {
          traceEventStart(374481238, `$changed`, -1, "com.altanex.comic.ui.screens.ShareActionRow.<anonymous>.<anonymous> (DiscoveryScreens.kt:614)")
        }
        // content receives 0 as its changed flags.
        content(Modifier.width(cellWidth.dp), `$composer`, 0b0)
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        `$composer`.skipToGroupEnd()
      }
    }
}
