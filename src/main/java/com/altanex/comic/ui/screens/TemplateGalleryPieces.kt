/*
 * The pieces of the local template gallery: its header, the category pills (all, then each
 * built-in template's category), and one row of template cards. A card shows the template's
 * artwork, title and category; tapping it opens the detail, and its "做同款" pill starts the
 * reference upload for that template.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/** The gallery's title bar with its back arrow. */
@Composable
internal fun TemplateGalleryHeader(onBack: () -> Unit) {
    DetailTopBar("创作模板", onBack)
}

/** Pills for "全部" and each built-in category; the chosen one is highlighted. */
@Composable
internal fun TemplateCategoryBar(category: String, onSelect: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        (listOf("全部") + creationTemplates.map { it.category }.distinct()).forEach { option ->
            val selected = option == category
            Text(
                option,
                color = if (selected) cyan else paperWhite,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) cyan.copy(alpha = 0.16f) else Color.White.copy(alpha = 0.08f))
                    .clickable { onSelect(option) }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
                    .testTag("template-category-$option"),
            )
        }
    }
}

/**
 * One row of up to columns cards of equal width; spacers fill a short last row. The artwork is
 * picked by the template's position in creationTemplates.
 */
@Composable
internal fun TemplateGalleryRow(
    templates: List<CreationTemplate>,
    columns: Int,
    onOpen: (CreationTemplate) -> Unit,
    onUse: (CreationTemplate) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        templates.forEach { template ->
            Column(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF171721))
                    .clickable { onOpen(template) }
                    .testTag("template-card-${template.title}"),
            ) {
                TemplateArtwork(creationTemplates.indexOf(template), Modifier.fillMaxWidth().aspectRatio(1f))
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(template.title, color = paperWhite, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(template.category, color = mutedWhite, fontSize = 11.sp)
                    }
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(cyan.copy(alpha = 0.16f))
                            .clickable { onUse(template) }
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                            .testTag("template-use-${template.title}"),
                    ) {
                        Text("做同款", color = cyan, fontSize = 12.sp)
                    }
                }
            }
        }
        repeat(columns - templates.size) { Spacer(Modifier.weight(1f)) }
    }
}
