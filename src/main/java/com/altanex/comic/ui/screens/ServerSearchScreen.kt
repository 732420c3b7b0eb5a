/*
 * The server search page (SEARCH): a search field, the hot-search chips (the post categories of
 * /api/client/post-categories) and the account's recent searches (SearchHistoryStore) while no
 * query is submitted; for a submitted query the matching creators from /api/client/users/search,
 * each with a follow button (ServerSearchUserRow), and the matching works from
 * /api/client/posts?type=ALL&q=... as post cards.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.SearchHistoryStore
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/** The works list a submitted query reads; the pager of an opened work swipes through it. */
internal fun serverSearchWorksPath(query: String): String =
    "/api/client/posts?type=ALL&q=" + URLEncoder.encode(query.trim().take(SEARCH_QUERY_LIMIT), Charsets.UTF_8.name())

/**
 * The search page. onOpenWork(id, listPath) opens a found work inside the list it was found in;
 * onOpenCreator opens a found creator.
 */
@Composable
fun ServerSearchScreen(
    onBack: () -> Unit,
    onOpenWork: (String, String) -> Unit,
    onOpenCreator: (String) -> Unit,
) {
    // The context is read during composition because ServerSession.get and SearchHistoryStore both
    // need it here.
    val context = LocalContext.current
    val server = ServerSession.get(context)
    // The profile id, or "" when there is no profile; history, creators and the creator search are
    // all keyed by it, so switching accounts gives a fresh view.
    val account = server.profile?.optString("id").orEmpty()
    val historyStore = remember(context) { SearchHistoryStore(context) }
    // query is the live text of the field, while submitted is the last text actually searched;
    // only submitted drives the requests and the results view, so typing alone fetches nothing.
    var query by rememberSaveable { mutableStateOf("") }
    var submitted by rememberSaveable { mutableStateOf("") }
    // History is read again from the store whenever the server or account changes, so each server
    // and account pair keeps its own list.
    var history by remember(server.baseUrl, account) { mutableStateOf(historyStore.read(server.baseUrl, account)) }
    var hot by remember(server.baseUrl) { mutableStateOf<List<String>>(emptyList()) }
    // Keyed on submitted, so a new query starts with an empty creator list and no error rather
    // than showing the previous query's rows.
    var creators by remember(submitted, account) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var creatorsError by remember(submitted, account) { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    // Normalizes once for the field, the request and the history: "  cat  " becomes "cat". A blank
    // search clears submitted, which returns to the idle view, and records nothing in history.
    fun search(text: String) {
        val normalized = text.trim().take(SEARCH_QUERY_LIMIT)
        query = normalized
        submitted = normalized
        if (normalized.isNotEmpty()) history = historyStore.record(server.baseUrl, account, normalized)
    }
    // Hot chips are fetched once per base URL; any failure other than cancellation leaves an empty
    // list, which hides the chip row.
    LaunchedEffect(server.baseUrl) {
        hot = try {
            objects(JSONArray(server.request("/api/client/post-categories"))).map { label(it, "title") }.filter(String::isNotBlank)
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            emptyList()
        }
    }
    // Changing the query, account or server cancels the running creator request and starts a new
    // one, so a slow old response cannot overwrite newer results.
    LaunchedEffect(submitted, account, server.baseUrl) {
        // The idle view is showing, so there is nothing to search.
        if (submitted.isBlank()) return@LaunchedEffect
        try {
            creators = objects(JSONArray(server.request("/api/client/users/search?q=" + URLEncoder.encode(submitted, Charsets.UTF_8.name()))))
            creatorsError = ""
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // A failure keeps whatever creators are already in the list and shows the message
            // above them, with a fallback text when the exception has none.
            creatorsError = failure.message ?: "创作者搜索失败"
        }
    }
    // The same path is handed to the pager of an opened work, so that pager swipes through exactly
    // these results.
    val worksPath = serverSearchWorksPath(submitted)
    // Loading starts eagerly only for a non-blank query; with nothing submitted the path still
    // exists but the grid is never shown.
    val works = rememberServerPagedRows(server, worksPath, eager = submitted.isNotBlank(), pageSize = 20)
    val full = StaggeredGridItemSpan.FullLine
    Column(Modifier.fillMaxSize().background(InkBlack).testTag("server-search")) {
        Row(Modifier.statusBarsPadding().fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, modifier = Modifier.testTag("search-back")) { Text("返回", color = PaperWhite) }
            // The keyboard's search action and the 搜索 button both go through search(query), so
            // they behave the same.
            SearchField(
                query = query,
                onQueryChange = { query = it },
                focusRequester = focusRequester,
                onGloballyPositioned = {},
                onForwardingKeyEvent = { false },
                modifier = Modifier.weight(1f),
                onSearch = { search(query) },
            )
            TextButton(onClick = { search(query) }, modifier = Modifier.testTag("search-submit")) { Text("搜索", color = Cyan) }
        }
        // With no submitted query, the chips and history are shown and return@Column skips the
        // results grid entirely.
        if (submitted.isBlank()) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
                // A chip tap searches its text directly, which also records it in history and
                // fills the field.
                if (hot.isNotEmpty()) HotSearchChips(items = hot, selected = null, onSelected = ::search)
                if (history.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) { SectionHeader(title = "搜索历史") }
                            Text(
                                "清除",
                                Modifier.clickable {
                                    // Both the stored history and the in-memory list are cleared,
                                    // so the section disappears at once without another read.
                                    historyStore.clear(server.baseUrl, account)
                                    history = emptyList()
                                }.testTag("search-history-clear"),
                                color = MutedWhite,
                                fontSize = 13.sp,
                            )
                        }
                        // Tapping an entry searches it again, which moves it through
                        // historyStore.record.
                        history.forEach { entry ->
                            Text(entry, Modifier.fillMaxWidth().clickable { search(entry) }.padding(vertical = 6.dp), color = PaperWhite, fontSize = 14.sp)
                        }
                    }
                }
            }
            return@Column
        }
        // Two columns; headers, messages and creator rows span the full line, and only work cards
        // use a single column.
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Fixed(2),
            modifier = Modifier.weight(1f).testTag("server-search-results"),
            contentPadding = PaddingValues(12.dp),
            verticalItemSpacing = 10.dp,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(span = full) { SectionHeader(title = "创作者") }
            if (creatorsError.isNotBlank()) item(span = full) { Text(creatorsError, color = Coral, fontSize = 13.sp) }
            if (creators.isEmpty() && creatorsError.isBlank()) item(span = full) { Text("没有找到相关创作者", color = MutedWhite, fontSize = 13.sp) }
            // Keys are prefixed with "creator-" and "work-" so that a creator and a work sharing
            // an id stay distinct keys in the one grid.
            items(creators.size, key = { "creator-" + creators[it].getString("id") }, span = { full }) { index ->
                ServerSearchUserRow(
                    server = server,
                    author = creators[index],
                    onCreator = onOpenCreator,
                    onFollowing = { id, following ->
                        creators = creators.map { row -> if (row.optString("id") == id) JSONObject(row.toString()).put("following", following) else row }
                    },
                )
            }
            item(span = full) {
                Column {
                    Spacer(Modifier.height(8.dp))
                    SectionHeader(title = "作品")
                    if (works.error.isNotBlank()) Text(works.error, color = Coral, fontSize = 13.sp)
                    // hasLoaded keeps the empty message from showing before the first page
                    // arrives; an error takes precedence over it.
                    if (works.hasLoaded && works.rows.isEmpty() && works.error.isBlank()) Text("“$submitted” 没有找到相关作品", color = MutedWhite, fontSize = 13.sp)
                }
            }
            items(works.rows.size, key = { "work-" + works.rows[it].getString("id") }) { index ->
                val row = works.rows[index]
                // The id is read at click time from this row, together with worksPath, so the work
                // opens inside this result list.
                ServerPostCard(item = row, onOpenWork = { onOpenWork(row.getString("id"), worksPath) }, publicList = true)
            }
            // The load-more control sits as the last full-width item and works on the same paged
            // rows.
            item(span = full) { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { ServerLoadMore(works) } }
        }
    }
}
