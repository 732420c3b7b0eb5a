/*
 * Draws one row of a lazy list of creator search results: a round avatar, the creator's name, a
 * follow button and a thin divider under them. The list calls invoke with the row's index. The row
 * reads the name from items and the follow state from workspace.followedAuthors. It hands its two
 * click targets to SearchCreatorAction and SearchAuthorAction, built from the fields passed in
 * here.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.model.demoArtworks
import com.altanex.comic.ui.components.DesignSample
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import kotlin.jvm.functions.Function4
import kotlin.ranges.coerceAtLeast

/**
 * Holds everything a result row needs, so one instance serves every index the list asks for.
 */
class SearchResultItem(
    private val items: List<String>,
    private val workspace: LocalWorkspace,
    private val query: MutableState<String>,
    private val session: VirtualSession,
    private val searchHistory: List<String>,
    private val onOpenCreator: (String) -> Unit
    ) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(`$this$itemsIndexed`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
      sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
      var `$changed$iv` = `$changed`
      // Bits 1–2 of $changed describe the scope; when the caller left them at 0, the composer is
      // asked, and 4 is recorded for changed or 2 for unchanged.
      if ((6 and `$changed`) == 0) {
        `$changed$iv` = `$changed` or if (`$composer`.changed(`$this$itemsIndexed`)) 4 else 2
      }
      // Bits 4–5 do the same for index: 32 when it changed, 16 when it did not.
      if ((48 and `$changed`) == 0) {
        `$changed$iv` = `$changed$iv` or if (`$composer`.changed(index)) 32 else 16
      }
      // Mask 147 keeps bits 0, 1, 4 and 7, and the body is skipped only when they read 146 and the
      // composer is skipping; with $changed 0 and both inputs unchanged the flags become 18, and
      // 18 and 147 is 18, so the row still composes.
      if ((`$changed$iv` and 147) != 146 || !`$composer`.skipping) {
        if (isTraceInProgress()) {
          traceEventStart(-632812321, `$changed$iv`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // index must be below items.size or this throws.
        val author = items[index]
        // Read once per composition of the row; the button's border, label and text colour all
        // follow this one value.
        val followed = workspace.followedAuthors.contains(author)
        val content: @Composable () -> Unit = {
          Row(
            modifier = Modifier.fillMaxWidth()
              .clickable(onClick = remember(query, session, searchHistory, onOpenCreator, author) {
                // With these five keys, the stored action is reused until one of them changes, and
                // only then is a new SearchCreatorAction built.
                SearchCreatorAction(onOpenCreator, author, session, searchHistory, query)
              })
              .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
          ) {
            // A missing author gives indexOfFirst -1, raised to 0, and % binds before +, so an
            // author at index 6 picks "home_avatar_2" and one not found picks "home_avatar_0".
            DesignSample("home_avatar_" + demoArtworks.indexOfFirst { it.author == author }.coerceAtLeast(0) % 4, modifier = Modifier.size(45.dp).clip(CircleShape))
            Text(
              text = author,
              color = paperWhite,
              fontSize = 16.sp,
              fontWeight = FontWeight(350),
              lineHeight = 24.sp,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
              modifier = Modifier.weight(1f)
            )
            // A separate click target from the row, so tapping the button runs only
            // SearchAuthorAction.
            Box(
              modifier = Modifier.size(72.dp, 27.dp)
                .clip(RoundedCornerShape(20.dp))
                .border(0.5.dp, if (followed) mutedWhite else cyan, RoundedCornerShape(20.dp))
                .clickable(onClick = remember(workspace, author) {
                  // Keyed only on workspace and author, so a change to followed alone does not
                  // rebuild this action.
                  SearchAuthorAction(workspace, author)
                }),
              contentAlignment = Alignment.Center
            ) {
              // The followed label uses mutedWhite and the follow label uses cyan, matching the
              // border above.
              Text(text = if (followed) "已关注" else "关注+", color = if (followed) mutedWhite else cyan, fontSize = 13.sp, lineHeight = 19.5.sp)
            }
          }
          Box(modifier = Modifier.fillMaxWidth()
            .height(0.5.dp)
        .background(inkLine.copy(alpha = 0.5f)))
        }
        // A composable lambda runs at runtime as (Composer, Int) -> Unit, which lets it use the composer handed to this item
        @Suppress("UNCHECKED_CAST")
        val composeContent = content as (Composer, Int) -> Unit
        // The content gets 0 as its changed flags, so none of its inputs is reported as unchanged.
        composeContent(`$composer`, 0)
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        // Leaves the row's earlier output in place without running the body.
        `$composer`.skipToGroupEnd()
      }
    }
}
