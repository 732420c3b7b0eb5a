/*
 * Shows a sheet where a signed-in user picks one image style from the server catalog, with
 * per-account favourites and a favourites-only tab. ServerStylePicker seeds its state from the
 * read cache, reloads the catalog in a LaunchedEffect, and falls back to twelve bundled styles
 * when a finished load returns an empty list. It then hands the filtered rows to StylePickerSheet
 * and StylePickerGrid. Each StylePickerCard draws its artwork through StylePickerArtwork, which on
 * Android 12+ blurs the strip under the caption. Built-in rows map by index to drawables through
 * CreationStyleArtwork.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.R
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.inkBlack
import com.altanex.comic.ui.theme.inkSurface
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

/**
 * Titles of the built-in styles. Entry i becomes a row with id "built-in-image-style-i", so its
 * position must match the drawable at the same index in builtInStyleArtwork.
 */
internal val builtInImageStyles = listOf(
    "二次元", "日系", "国漫", "赛博动漫", "水墨国风", "暗黑幻想",
    "三次元", "热血少年", "未来都市", "日系清新", "国风古韵", "赛博少年"
)

/**
 * The artwork lambda strips this prefix and parses the rest as an index into builtInStyleArtwork.
 */
private const val builtInStylePrefix = "built-in-image-style-"
/**
 * Default share of a card's height given to the caption strip, for example 26.5dp on a 100dp card,
 * unless the text needs more.
 */
private const val styleCaptionFraction = 0.265f
private val styleCardShape = RoundedCornerShape(8.dp)

/**
 * Drawables read by CreationStyleArtwork by raw index, so callers must check the index against
 * this list's indices first.
 */
private val builtInStyleArtwork = listOf(
    R.drawable.built_in_image_style_0,
    R.drawable.built_in_image_style_1,
    R.drawable.built_in_image_style_2,
    R.drawable.built_in_image_style_3,
    R.drawable.built_in_image_style_4,
    R.drawable.built_in_image_style_5,
    R.drawable.built_in_image_style_6,
    R.drawable.built_in_image_style_7,
    R.drawable.built_in_image_style_8,
    R.drawable.built_in_image_style_9,
    R.drawable.built_in_image_style_10,
    R.drawable.built_in_image_style_11
)

/**
 * All picker state is keyed on readCache, so a new cache object resets favourites, selection, rows
 * and flags. identity joins the server base URL and the profile id, and it is the
 * SharedPreferences key for that account's favourite set.
 */
@Composable
internal fun ServerStylePicker(
    initialStyle: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val session = ServerSession.get(context)
    // With no profile the id part is empty, giving "baseUrl|", so every signed-out session on one
    // server shares a key.
    val identity = "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}"
    // Captured once at first composition, so a later identity change can be detected and the sheet
    // closed.
    val openedIdentity = remember { identity }
    val readCache = rememberServerReadCache(session)
    val prefs = remember { context.getSharedPreferences("server_style_favorites", Context.MODE_PRIVATE) }
    var favorites by remember(readCache) { mutableStateOf(prefs.getStringSet(identity, emptySet())?.toSet().orEmpty()) }
    var favoritesOnly by remember(readCache) { mutableStateOf(false) }
    var selected by remember(readCache) { mutableStateOf(initialStyle) }
    var styles by remember(readCache) { mutableStateOf(readRows(readCache, "styles").orEmpty()) }
    // True only when the cache already holds a "styles" entry, so a cached empty list still counts
    // as loaded and can trigger the built-in fallback.
    var screenLoaded by remember(readCache) { mutableStateOf(readCache.get("styles") != null) }
    var loading by remember(readCache) { mutableStateOf(false) }
    var error by remember(readCache) { mutableStateOf("") }
    var refreshKey by remember(readCache) { mutableIntStateOf(0) }
    val builtInStyles = remember {
        builtInImageStyles.mapIndexed { index, title ->
            JSONObject().put("id", "$builtInStylePrefix$index").put("title", title)
        }
    }
    // The built-in list replaces the catalog only after a load without error has produced zero
    // rows. Before the first load, or after an error, an empty list stays empty.
    val displayStyles = if (
        session.loggedIn && screenLoaded && styles.isEmpty() && error.isBlank()
    ) {
        builtInStyles
    } else {
        styles
    }
    val resumeRevision = rememberServerResumeRevision()
    // If the account or server changes while the sheet is open, it closes instead of showing
    // another account's styles.
    LaunchedEffect(identity) { if (openedIdentity != identity) onDismiss() }
    // Reruns when the cache, identity, retry counter or resume revision changes. When signed out
    // it returns at once and loading stays false.
    LaunchedEffect(readCache, identity, refreshKey, resumeRevision) {
        if (!session.loggedIn) return@LaunchedEffect
        loading = true
        error = ""
        try {
            // The response is parsed as a JSON array of objects. A malformed body throws and ends
            // up in the generic catch as an error message.
            val value = JSONArray(session.request("/api/client/catalog?kind=STYLE"))
                .objects()
            // After the suspending request, a cancelled run stops here, and a result fetched for a
            // cache that is no longer current is dropped.
            coroutineContext.ensureActive()
            if (!readCache.isCurrent()) return@LaunchedEffect
            styles = value
            screenLoaded = true
            saveRows(readCache, "styles", value)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            coroutineContext.ensureActive()
            if (!readCache.isCurrent()) return@LaunchedEffect
            // Only errors that invalidate the snapshot clear the rows and the cache entry. Other
            // errors keep the previous list visible beside the message.
            if (e.invalidatesReadSnapshot()) {
                styles = emptyList()
                screenLoaded = false
                readCache.remove("styles")
            }
            error = e.message ?: "风格加载失败"
        } finally {
            // A cancelled run throws here, so only a run that finished for the current cache
            // clears the loading flag.
            coroutineContext.ensureActive()
            if (readCache.isCurrent()) loading = false
        }
    }
    // Confirm needs a non-blank value of at most 80 characters that matches a displayed row. An
    // initialStyle absent from the catalog keeps it disabled until a card is tapped.
    val confirmEnabled = session.loggedIn &&
        !loading &&
        selected.isNotBlank() &&
        selected.length <= 80 &&
        displayStyles.any { it.catalogStyleValue() == selected }
    StylePickerSheet(
        favoritesOnly = favoritesOnly,
        onFavoritesOnly = { favoritesOnly = it },
        onDismiss = onDismiss,
        onConfirm = {
            if (!readCache.isCurrent()) return@StylePickerSheet
            onSelect(selected)
            onDismiss()
        },
        confirmEnabled = confirmEnabled,
        modifier = Modifier.testTag("confirm-server-style")
    ) {
        if (!session.loggedIn) Text("请先登录后选择已发布风格", color = mutedWhite)
        if (error.isNotBlank()) {
            Text(error, color = coral)
            // Bumping refreshKey restarts the load effect.
            TextButton(onClick = { refreshKey++ }) { Text("重试") }
        }
        // In favourites-only mode, only rows whose "id" is in the favourites set are kept.
        val visibleStyles = displayStyles
            .filter { !favoritesOnly || it.getString("id") in favorites }
        // The loading text appears only when nothing is visible, so a refresh over cached rows
        // keeps the grid on screen.
        if (session.loggedIn && loading && visibleStyles.isEmpty()) {
            Text(
                "正在加载风格…",
                Modifier.padding(vertical = 24.dp),
                color = mutedWhite
            )
        }
        // The empty-favourites text waits for a clean, finished load, so it never shows during
        // loading or beside an error.
        if (
            session.loggedIn &&
            screenLoaded &&
            !loading &&
            error.isBlank() &&
            favoritesOnly &&
            visibleStyles.isEmpty()
        ) {
            Text(
                "暂无收藏风格",
                Modifier.padding(vertical = 24.dp),
                color = mutedWhite
            )
        }
        StylePickerGrid(
            styles = visibleStyles,
            card = { style, cardModifier ->
                val title = style.catalogStyleLabel()
                val value = style.catalogStyleValue()
                StylePickerCard(
                    title = title,
                    isSelected = selected == value,
                    isFavorite = value in favorites,
                    onSelect = { selected = value },
                    onFavorite = {
                        val next = if (value in favorites) favorites - value else favorites + value
                        favorites = next
                        prefs.edit().putStringSet(identity, next).apply()
                    },
                    modifier = cardModifier,
                    favoriteModifier = Modifier.testTag("favorite-style-$value"),
                    artwork = { artwork ->
                        val builtInIndex = value.takeIf { it.startsWith(builtInStylePrefix) }
                            ?.removePrefix(builtInStylePrefix)
                            ?.toIntOrNull()
                            ?.takeIf { it in builtInStyleArtwork.indices }
                        if (builtInIndex != null) {
                            CreationStyleArtwork(builtInIndex, artwork)
                        } else {
                            Box(artwork)
                        }
                    }
                )
            }
        )
    }
}

/**
 * Lays out a sheet fixed at 85% of the screen height: tabs, a scrolling content column and a
 * confirm bar. The modifier parameter goes to the confirm button, not to the sheet.
 */
@Composable
internal fun StylePickerSheet(
    favoritesOnly: Boolean,
    onFavoritesOnly: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    CreationSheet(
        title = "风格选择",
        onDismiss = onDismiss,
        height = LocalConfiguration.current.screenHeightDp.dp * 0.85f,
        contentPadding = 50.dp,
        fixedHeight = true
    ) {
        Row(
            Modifier.padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            StylePickerTab("全部", !favoritesOnly) { onFavoritesOnly(false) }
            StylePickerTab("收藏", favoritesOnly) { onFavoritesOnly(true) }
        }
        // A weight with fill = false lets the list take at most the space left over and scroll
        // inside it, so the confirm bar below stays on screen.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(start = 12.dp, end = 12.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content
        )
        Box(Modifier.fillMaxWidth().background(inkBlack).padding(horizontal = 12.dp, vertical = 10.dp)) {
            ProActionButton(
                "确定",
                onConfirm,
                modifier,
                enabled = confirmEnabled,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Lays items out in rows of up to three equal-width cells. The column count comes from the
 * available width and a minimum cell width that grows with font scale.
 */
@Composable
internal fun <T> StylePickerGrid(
    styles: List<T>,
    card: @Composable (T, Modifier) -> Unit
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        val minCellWidth = maxOf(
            78.dp,
            with(density) { 55.sp.toDp() } + 14.dp
        )
        // At font scale 1, 55sp is 55dp, plus 14dp gives 69dp, so the 78dp minimum applies. A
        // 300dp width gives 308/86 ≈ 3.58, so 3 columns. At font scale 2 the minimum is 124dp, and
        // 308/132 gives 2 columns.
        val columns = ((maxWidth + 8.dp) / (minCellWidth + 8.dp)).toInt().coerceIn(1, 3)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            styles.chunked(columns).forEach { rowStyles ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    rowStyles.forEach { style ->
                        card(style, Modifier.weight(1f))
                    }
                    // Spacers fill the last row so its cards keep the same width as full rows. For
                    // example, 7 styles in 3 columns leaves one card plus two spacers.
                    repeat(columns - rowStyles.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * A pill-shaped tab. The selected tab gets a 1dp gradient border and the selected semantics flag,
 * while unselected tabs get a 0.5dp muted border.
 */
@Composable
private fun StylePickerTab(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = CircleShape
    val border = if (selected) {
        Brush.horizontalGradient(listOf(Color(0xFFBAA8FC), Color(0xFF78E9DD)))
    } else {
        Brush.linearGradient(listOf(Color(0xFF626275), Color(0xFF333341), Color(0xFF565667)))
    }
    Box(
        Modifier
            .widthIn(min = 84.dp)
            .heightIn(min = 37.dp)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(Color(0xFF181824), Color(0xFF22222E))))
            .border(if (selected) 1.dp else 0.5.dp, border, shape)
            .clickable(role = Role.Tab, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = paperWhite,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 21.sp
        )
    }
}

/**
 * Draws a square card with the artwork, a bottom caption strip, a corner favourite toggle and,
 * when selected, an outline. Tapping the card body selects the style.
 */
@Composable
internal fun StylePickerCard(
    title: String,
    isSelected: Boolean,
    isFavorite: Boolean,
    onSelect: () -> Unit,
    onFavorite: () -> Unit,
    modifier: Modifier = Modifier,
    favoriteModifier: Modifier = Modifier,
    artwork: @Composable (Modifier) -> Unit
) {
    BoxWithConstraints(
        modifier
            .aspectRatio(1f)
            .clip(styleCardShape)
            .background(inkSurface)
            .clickable(role = Role.Button, onClick = onSelect)
            .semantics { selected = isSelected }
    ) {
        val density = LocalDensity.current
        // The caption height is the larger of the fraction and one text line plus 4dp, capped at
        // 60% of the card. On a 100dp card that is max(26.5, 23.5) = 26.5dp. On a 30dp card,
        // 23.5dp is capped to 18dp.
        val captionHeight = maxOf(
            maxHeight * styleCaptionFraction,
            with(density) { 19.5.sp.toDp() } + 4.dp
        ).coerceAtMost(maxHeight * 0.60f)
        // This fraction makes the blurred band match the caption exactly. A zero height uses the
        // default fraction to avoid dividing by zero.
        val blurCanvasFraction = if (maxHeight > 0.dp) {
            captionHeight / maxHeight
        } else {
            styleCaptionFraction
        }
        StylePickerArtwork(
            modifier = Modifier.matchParentSize(),
            blurCanvasFraction = blurCanvasFraction,
            artwork = artwork
        )
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(captionHeight)
                .background(Color.Black.copy(alpha = 0.32f))
                .padding(horizontal = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                title,
                color = paperWhite,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 19.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // A 38dp hit area in the top-start corner with its own click handler, larger than the 22dp
        // visible circle so the star is easy to tap.
        Box(
            Modifier.align(Alignment.TopStart)
                .size(38.dp)
                .then(favoriteModifier)
                .clickable(role = Role.Button, onClick = onFavorite)
        ) {
            Box(
                Modifier
                    .padding(4.dp)
                    .size(22.dp)
                    .background(
                        Color.Black.copy(alpha = 0.36f),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    if (isFavorite) Icons.Rounded.Star else Icons.Outlined.StarBorder,
                    if (isFavorite) "取消收藏风格" else "收藏风格",
                    Modifier.size(14.dp),
                    tint = if (isFavorite) cyan else paperWhite
                )
            }
        }
        // Drawn last so the outline sits above both the artwork and the caption.
        if (isSelected) Box(
            Modifier
                .matchParentSize()
                .border(2.dp, cyan, styleCardShape)
        )
    }
}

/**
 * Draws the artwork so that, on Android 12 and later, the bottom blurCanvasFraction of it is shown
 * through a blur. Older versions draw it unchanged.
 */
@Composable
private fun StylePickerArtwork(
    modifier: Modifier,
    blurCanvasFraction: Float,
    artwork: @Composable (Modifier) -> Unit
) {
    val blurLayer = rememberGraphicsLayer()
    // On Android 12+ the bottom caption strip shows a blurred copy of the artwork.
    val renderedArtwork = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The blur effect is set up in the cache block, so it is rebuilt only when the size or
        // state changes. The content is recorded into the layer on every draw.
        Modifier.drawWithCache {
            // The top part stays sharp. For example, on a 100dp card with a fraction of 0.265, the
            // sharp region ends at 73.5dp.
            val fixedCanvasHeight = size.height * (1f - blurCanvasFraction)
            val blurRadius = 7.dp.toPx()
            blurLayer.renderEffect = BlurEffect(
                blurRadius,
                blurRadius,
                TileMode.Clamp
            )
            onDrawWithContent {
                blurLayer.record { this@onDrawWithContent.drawContent() }
                // The same content is drawn twice: sharp above the boundary and, from the blurred
                // layer, below it. Clamp tiling keeps the blur from fading at the edges.
                clipRect(right = size.width, bottom = fixedCanvasHeight) {
                    this@onDrawWithContent.drawContent()
                }
                clipRect(
                    left = 0f,
                    top = fixedCanvasHeight,
                    right = size.width,
                    bottom = size.height
                ) {
                    drawLayer(blurLayer)
                }
            }
        }
    } else {
        Modifier
    }
    Box(modifier.then(renderedArtwork)) {
        artwork(Modifier.fillMaxSize())
    }
}

/**
 * Shows bundled artwork cropped to fill its bounds, with no content description. The index must
 * lie within builtInStyleArtwork.indices, because it is read without a bounds check.
 */
@Composable
internal fun CreationStyleArtwork(index: Int, modifier: Modifier = Modifier) {
    Image(
        painterResource(builtInStyleArtwork[index]),
        null,
        modifier,
        contentScale = ContentScale.Crop
    )
}
