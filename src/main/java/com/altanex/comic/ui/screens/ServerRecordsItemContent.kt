/*
 * Draws one row of a server records list and picks the card from the record kind. Notifications in
 * one category get an interaction card with an avatar, a post preview, and author and post
 * actions. Other notifications get a content card with read state and open actions. Credit records
 * become ledger rows, and every other kind is wrapped in a ProCard filled by proCardBody. Click
 * handlers are wrapped in remember, keyed on every value they capture, so they are rebuilt only
 * when one of those inputs changes.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.noticeTimeLabel
import com.altanex.comic.ui.components.ProCard
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ServerRecordsItemContent(
    private val items: List<Any>,
    private val kind: String,
    private val busy: Boolean,
    private val actionBusy: MutableState<Boolean>,
    private val actionError: MutableState<String>,
    private val coroutineScope: CoroutineScope,
    private val pager: ServerPagedRows,
    private val server: ServerSession,
    private val onAuthor: (String) -> Unit,
    private val notice: MutableState<JSONObject?>,
    private val onPublish: () -> Unit,
    private val onCreate: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a JSONObject, because this cast throws for any other element.
        val record = items[index] as JSONObject
        // The category is matched against one fixed string, and only notifications in that
        // category take the interaction layout.
        if (kind == "notifications" && category(record) == "\u4e92\u52a8\u901a\u77e5") {
            val title = record.label("title")
            val body = record.label("body")
            val date = serverDate(record.label("created_at"))
            val actor = record.label("actor_name")
            val type = record.optString("category")
            val avatarPath = record.label("avatar_url")
            // An avatar is built only when the path starts with the client media endpoint. Any
            // other path, including a blank one, leaves the avatar null and passes no image to the
            // card.
            val avatar = if (avatarPath.startsWith("/api/client/media/")) avatarContent(record) else null
            // A post preview needs post_available to be true and a non-blank media_id. If either
            // is missing, post is null.
            val post = if (!record.optBoolean("post_available") || record.label("media_id").isBlank()) null else postContent(record)
            // The record is one of the keys, so each row keeps its own handler, and a new record
            // object for the same index rebuilds it.
            val action = remember(busy, actionBusy, actionError, coroutineScope, pager, server, record) {
                postAction(server, record, busy, coroutineScope, actionBusy, actionError, pager)
            }
            val author = remember(busy, actionBusy, actionError, coroutineScope, pager, server, record, onAuthor, notice) {
                authorAction(server, record, onAuthor, notice, busy, coroutineScope, actionBusy, actionError, pager)
            }
            NoticeInteractionCard(title, body, date, action, author, actor, avatar, post, type)
        } else if (kind == "notifications") {
            val category = category(record)
            val title = record.label("title")
            val body = record.label("body")
            val time = noticeTimeLabel(record.label("created_at"))
            // A notification counts as unread exactly when its read_at label is blank.
            val unread = record.label("read_at").isBlank()
            val markRead = remember(busy, actionBusy, actionError, coroutineScope, pager, server, record) {
                readAction(server, record, busy, coroutineScope, actionBusy, actionError, pager)
            }
            val openNotice = remember(busy, actionBusy, actionError, coroutineScope, pager, server, record, notice) {
                noticeAction(server, record, notice, busy, coroutineScope, actionBusy, actionError, pager)
            }
            NoticeContentCard(category, title, body, time, unread, markRead, openNotice)
        } else if (kind == "credits") {
            ServerCreditLedgerRow(record)
        } else {
            // getString throws when the record has no id, so records shown through this branch
            // must carry one. The id also makes each row's test tag unique.
            ProCard(Modifier.testTag("server-record-${record.getString("id")}"), null) {
                proCardBody(kind, record, onPublish, busy, actionBusy, actionError, coroutineScope, pager, server, onCreate)
            }
        }
    }
}
