/*
 * The HOME tab. With a server configured it shows the server home: header, hero, creation
 * shortcuts, template shelf, the style categories from /api/client/post-categories, the hot-plays
 * strip (while the server's home-display setting shows it) and the paged post feed of the chosen
 * category. Without a server it shows the same header, hero and shortcuts over the fixed demo
 * shelves (category tabs, popular shelf and artwork rows).
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.Artwork
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.demoArtworks
import com.altanex.comic.ui.components.ArtworkCanvas
import com.altanex.comic.ui.components.LanhuArtworkTile
import com.altanex.comic.ui.components.LanhuGlyph
import com.altanex.comic.ui.components.UnderlineTab
import com.altanex.comic.ui.components.lanhuHeaderGlass
import com.altanex.comic.ui.components.lanhuShortcutSurface
import com.altanex.comic.ui.components.pageHorizontalPadding
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.InkLine
import com.altanex.comic.ui.theme.InkSurface
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.violet
import org.json.JSONObject

/**
 * The HOME tab. onOpenWork opens a demo artwork by id; onOpenServerWork opens a server post by id.
 */
@Composable
fun HomeScreen(
    credits: Int,
    hasUnreadNotifications: Boolean,
    onOpenCredits: () -> Unit,
    onOpenNotifications: () -> Unit,
    onSearch: () -> Unit,
    onOpenCreate: (CreationMode) -> Unit,
    onOpenTemplates: () -> Unit,
    onOpenCommunity: () -> Unit,
    onOpenWork: (Int) -> Unit,
    onOpenServerWork: (String) -> Unit,
    onOpenCatalog: () -> Unit = onOpenTemplates,
) {
    val server = ServerSession.get(LocalContext.current)
    // The header, hero, shortcut and template items are built before the branch, so the server
    // home and the demo home show the same four top sections with the same callbacks.
    val header = HomeScreenHeaderItem(credits, onOpenCredits, onOpenNotifications, onSearch, hasUnreadNotifications)
    val hero = HomeScreenHeroItem(onOpenCreate)
    val shortcuts = HomeScreenShortcutsItem(onOpenCreate)
    val templates = HomeScreenTemplatesItem(onOpenTemplates, onOpenCatalog)
    // The server home is used only when the session is both enabled and logged in; any other
    // combination falls through to the demo shelves.
    if (server.enabled && server.loggedIn) {
        ServerHome(server, header, hero, shortcuts, templates, onOpenServerWork)
        // Without this return the demo list would be composed as well, below the server grid.
        return
    }
    // Saved across configuration changes; "全部" is the value that means no tag filter.
    val category = rememberSaveable { mutableStateOf("全部") }
    // With "全部" every demo artwork is kept; with any other value only artworks whose tag equals it
    // exactly are kept. For example, choosing a tag that no artwork carries leaves the row empty.
    val visible = demoArtworks.filter { category.value == "全部" || it.tag == category.value }
    LazyColumn(Modifier.fillMaxSize().background(InkBlack).testTag("home-screen")) {
        item { with(header) { invoke() } }
        item { with(hero) { invoke() } }
        item { with(shortcuts) { invoke() } }
        item { with(templates) { invoke() } }
        // The tab row gets the state itself, so a tap writes category and the next recomposition
        // refilters visible above.
        item { HomeCategoryTabsItem(category)(this) }
        item { PopularShelfItem(onOpenCommunity, onOpenWork)(this) }
        item { ArtworkRowItem(visible, onOpenWork)(this) }
    }
}

@Composable
private fun ServerHome(
    server: ServerSession,
    header: HomeScreenHeaderItem,
    hero: HomeScreenHeroItem,
    shortcuts: HomeScreenShortcutsItem,
    templates: HomeScreenTemplatesItem,
    onOpenServerWork: (String) -> Unit,
) {
    // Holds the server home's shared state: the chosen category id, the category list, the popular
    // rows, the catalog error and the grid's scroll state.
    val content = rememberServerHomeContent(server)
    // Looked up by the current category id, so changing the category switches which feed's rows,
    // error and paging state the grid below reads.
    val feed = content.feed(content.categoryId)
    // A change of this value restarts the effect below, which refreshes the catalog again.
    val resumeRevision = rememberServerResumeRevision()
    // On first composition and on each revision change the catalog is refreshed, while the feed is
    // refreshed only if it has never loaded, so rows already loaded are kept.
    LaunchedEffect(content, resumeRevision) {
        content.refreshCatalog()
        if (!feed.hasLoaded) feed.refresh()
    }
    // Restarts when the category changes; it loads the newly chosen feed only if that feed has not
    // loaded yet and is not already loading.
    LaunchedEffect(content, content.categoryId) { if (!feed.hasLoaded && !feed.busy) feed.refresh() }
    // Keyed on the session alone, so it runs while this screen is composed and restarts only if a
    // different session is passed.
    LaunchedEffect(server) { server.watchHomeDisplaySettings() }
    // Every cell except the post cards spans both columns, so only posts form the two-column
    // staggered layout.
    val full = StaggeredGridItemSpan.FullLine
    // A leading blank id stands for all categories. Each category object must have "id" and
    // "title", since getString throws on a missing key.
    val tabs = listOf("" to "全部") + content.categories.map { it.getString("id") to it.getString("title") }
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().background(InkBlack).testTag("home-screen"),
        state = content.scroll,
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalItemSpacing = 10.dp,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Grid cells do not provide a LazyItemScope, so HomeItemScope supplies one for item
        // objects that need it as receiver.
        item(span = full) { Column { HomeItemScope.run { with(header) { invoke() } } } }
        item(span = full) { Column { HomeItemScope.run { with(hero) { invoke() } } } }
        item(span = full) { Column { HomeItemScope.run { with(shortcuts) { invoke() } } } }
        item(span = full) { Column { HomeItemScope.run { with(templates) { invoke() } } } }
        item(span = full) {
            // Writing categoryId recomposes the grid with the other feed and triggers the category
            // effect above.
            HomeCategoryTabs(tabs, content.categoryId, { content.categoryId = it }, Modifier.padding(top = 12.dp))
        }
        // The strip shows while the capability is true or absent (default true) and there is at
        // least one popular row.
        if (server.capabilities.optBoolean("homeHotPlaysVisible", true) && content.popular.isNotEmpty()) {
            item(span = full) {
                Column {
                    Text("热门作品", Modifier.padding(horizontal = pageHorizontalPadding, vertical = 8.dp), color = PaperWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    LazyRow(
                        Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = pageHorizontalPadding),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // At most eight rows are shown. For example, rows with 5 and 3 likes show
                        // as 5 then 3; on equal likes the later created_at string comes first.
                        val rows = content.popular.sortedWith(ServerHomeRowsSortComparator()).take(8)
                        // Row ids serve as keys, and Compose rejects duplicate keys in one list,
                        // so popular ids must be unique.
                        items(count = rows.size, key = { rows[it].getString("id") }, itemContent = ServerHomeRowItemContent(rows, onOpenServerWork))
                    }
                }
            }
        }
        // One error row covers both sources; the catalog error is shown in preference to the feed
        // error.
        if (content.error.isNotBlank() || feed.error.isNotBlank()) {
            item(span = full) {
                Row(Modifier.padding(horizontal = pageHorizontalPadding), verticalAlignment = Alignment.CenterVertically) {
                    Text(content.error.ifBlank { feed.error }, Modifier.weight(1f), color = Coral, fontSize = 13.sp)
                    // Retry reloads both the catalog and the feed, whichever of them failed.
                    TextButton(onClick = { content.refreshCatalog(); feed.retry() }) { Text("重试") }
                }
            }
        }
        // The "post:" prefix keeps post keys apart from the other cells' keys; every row needs an
        // "id".
        items(feed.rows.size, key = { "post:" + feed.rows[it].getString("id") }) { index ->
            val row = feed.rows[index]
            ServerPostCard(item = row, onOpenWork = { onOpenServerWork(row.getString("id")) }, publicList = true, modifier = Modifier.padding(horizontal = if (index % 2 == 0) 0.dp else 0.dp))
        }
        // The empty message appears only after a load has finished with no rows and no error, not
        // during the first load.
        if (feed.hasLoaded && feed.rows.isEmpty() && feed.error.isBlank()) {
            item(span = full) { Text("暂无作品", Modifier.fillMaxWidth().padding(24.dp), color = MutedWhite) }
        }
        // The last full-width cell hands the current feed to ServerLoadMore.
        item(span = full) { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { ServerLoadMore(feed) } }
    }
}

/** A list-item scope for the header items when they are placed in a grid cell. */
private object HomeItemScope : LazyItemScope {
    /**
     * Each override returns the modifier unchanged, so fill-parent sizing requests made by header
     * items inside a grid cell have no effect and the fraction is ignored.
     */
    override fun Modifier.fillParentMaxSize(fraction: Float): Modifier = this
    override fun Modifier.fillParentMaxWidth(fraction: Float): Modifier = this
    override fun Modifier.fillParentMaxHeight(fraction: Float): Modifier = this
}

/** The header capsule: app title, credit count, search and notifications (with an unread dot). */
@Composable
fun LanhuHeader(
    credits: Int,
    onOpenCredits: () -> Unit,
    onOpenNotifications: () -> Unit,
    onSearch: () -> Unit,
    hasUnreadNotifications: Boolean,
) {
    // Status-bar inset and outer padding come first, then the fixed 48dp height and glass surface,
    // and the inner 16dp padding keeps the text inside the glass.
    Row(
        Modifier.statusBarsPadding().padding(horizontal = pageHorizontalPadding, vertical = 8.dp).fillMaxWidth().height(48.dp).lanhuHeaderGlass().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The weighted title takes the spare width, pushing credits, search and messages to the
        // end.
        Text("AltaNex", Modifier.weight(1f), color = PaperWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("积分 $credits", Modifier.clickable(onClick = onOpenCredits).testTag("home-credits"), color = cyan, fontSize = 13.sp)
        Text("搜索", Modifier.clickable(onClick = onSearch).testTag("home-search"), color = PaperWhite, fontSize = 13.sp)
        Box(Modifier.clickable(onClick = onOpenNotifications).testTag("home-notifications")) {
            Text("消息", color = PaperWhite, fontSize = 13.sp)
            // The unread dot is drawn only when there are unread notifications, overlaid at the
            // top end of the label.
            if (hasUnreadNotifications) Box(Modifier.align(Alignment.TopEnd).size(6.dp).clip(CircleShape).background(Coral).testTag("home-unread-dot"))
        }
    }
}

/** The hero banner; a tap on it calls onClick. */
@Composable
fun HomeHero(onClick: () -> Unit) {
    // The height follows the width at 2.2 to 1. For example, 330dp wide gives a 150dp-tall banner.
    // Clipping comes before clickable, so the press ripple follows the rounded corners.
    Box(
        Modifier.padding(horizontal = pageHorizontalPadding, vertical = 8.dp).fillMaxWidth().aspectRatio(2.2f).clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).testTag("home-hero"),
    ) {
        ArtworkCanvas(listOf(violet, cyan, InkSurface), Modifier.fillMaxSize(), 7)
        Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
            Text("一句话生成动态漫画", color = PaperWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("文生视频 · 立即创作", color = PaperWhite.copy(alpha = .8f), fontSize = 13.sp)
        }
    }
}

/** Two creation shortcuts (text to video, image to video); the chosen mode goes to onOpen. */
@Composable
fun GenerationShortcuts(onOpen: (CreationMode) -> Unit) {
    // This availability decides whether each shortcut card is shown normally or dimmed.
    val availability = rememberCreationEntryAvailability()
    val labels = listOf(CreationMode.TEXT_VIDEO to "文生视频", CreationMode.IMAGE_VIDEO to "图生视频")
    BoxWithConstraints(Modifier.padding(horizontal = pageHorizontalPadding, vertical = 8.dp).fillMaxWidth()) {
        // The constraints scope is passed in with this, so the content can size its cards from the
        // available width.
        GenerationShortcutsContent(100.dp, labels, availability, TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold), onOpen)(this)
    }
}

/** One creation shortcut card; an unavailable mode is dimmed and a failed lookup offers retry. */
@Composable
internal fun ShortcutCard(
    title: String,
    modifier: Modifier,
    availability: CreationAvailability,
    showHeadingRetry: Boolean,
    compact: Boolean,
    maxTitleLines: Int,
    titleStyle: TextStyle,
    onClick: () -> Unit,
) {
    // Any value other than AVAILABLE counts as unavailable for the dimmed colour and the status
    // line.
    val available = availability == CreationAvailability.AVAILABLE
    // Compact cards are 64dp tall, others 76dp. The card stays clickable when unavailable, so
    // onClick still fires, for instance to retry.
    Column(
        modifier.height(if (compact) 64.dp else 76.dp).lanhuShortcutSurface().clickable(onClick = onClick).padding(12.dp).testTag("home-shortcut-$title"),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(title, color = if (available) PaperWhite else MutedWhite, style = titleStyle, maxLines = maxTitleLines, overflow = TextOverflow.Ellipsis)
        // Unavailable cards show either a load-failed, tap-to-retry line or a not-yet-open line,
        // depending on showHeadingRetry.
        if (!available) Text(if (showHeadingRetry) "加载失败，点击重试" else "暂未开放", color = MutedWhite, fontSize = 11.sp)
    }
}

/** The template shelf heading; "全部" opens the template gallery. */
@Composable
fun TemplateShelf(onOpenTemplates: () -> Unit, onOpenCatalog: () -> Unit = onOpenTemplates) {
    // The heading opens the catalog and "全部" opens the templates; by default both go to the same
    // callback.
    Row(Modifier.padding(horizontal = pageHorizontalPadding, vertical = 8.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("热门模板", Modifier.weight(1f).clickable(onClick = onOpenCatalog).testTag("home-catalog"), color = PaperWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("全部", Modifier.clickable(onClick = onOpenTemplates).testTag("home-templates"), color = MutedWhite, fontSize = 13.sp)
    }
}

/** Category tabs as (id, title) pairs; the selected id is underlined. */
@Composable
fun HomeCategoryTabs(
    categories: List<Pair<String, String>>,
    selectedCategory: String,
    onSelectCategory: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyRow(modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = pageHorizontalPadding), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Tabs are keyed by id, so ids must be unique; the selected tab is found by comparing ids,
        // not titles.
        items(categories, key = { it.first }) { (id, title) ->
            UnderlineTab(title, id == selectedCategory, { onSelectCategory(id) }, Modifier.testTag("home-category-$title"))
        }
    }
}

/** The demo popular shelf: a heading that opens the community and a strip of artworks. */
@Composable
fun PopularShelf(onOpenCommunity: () -> Unit, onOpenWork: (Int) -> Unit) {
    Column(Modifier.padding(vertical = 8.dp)) {
        Row(Modifier.padding(horizontal = pageHorizontalPadding).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("热门作品", Modifier.weight(1f), color = PaperWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("更多", Modifier.clickable(onClick = onOpenCommunity).testTag("home-popular-more"), color = MutedWhite, fontSize = 13.sp)
        }
        Spacer(Modifier.height(8.dp))
        LazyRow(contentPadding = PaddingValues(horizontal = pageHorizontalPadding), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The shelf always shows every demo artwork, whatever category is chosen, keyed by
            // artwork id.
            items(demoArtworks, key = Artwork::id) { artwork ->
                LanhuArtworkTile(artwork, { onOpenWork(artwork.id) }, Modifier.width(140.dp))
            }
        }
    }
}

/** Orders home rows by likes, most first, then newest first. */
class ServerHomeRowsSortComparator : Comparator<JSONObject> {
    /**
     * Passing b before a reverses the order for both keys. A missing likes counts as 0 and a
     * missing created_at as an empty string, so such rows sort last.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValuesBy(b, a, { it.optLong("likes") }, { it.optString("created_at") })
}

/** Item content for the hot-plays strip: a tile per row whose tap opens the post id. */
fun ServerHomeRowItemContent(rows: List<JSONObject>, onWork: (String) -> Unit): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val row = rows[index]
    Column(Modifier.width(120.dp).clickable { onWork(row.getString("id")) }.testTag("home-row-${row.getString("id")}")) {
        // The row's video flag defaults to false when absent. At the 120dp tile width, the 0.75
        // aspect ratio gives a 160dp-tall preview.
        ServerMediaPreview(label(row, "media_id"), row.optBoolean("video"), Modifier.fillMaxWidth().aspectRatio(.75f).clip(RoundedCornerShape(8.dp)).border(.5.dp, InkLine, RoundedCornerShape(8.dp)))
        Text(label(row, "title"), color = PaperWhite, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
