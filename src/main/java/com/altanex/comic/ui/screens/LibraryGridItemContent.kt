/*
 * Draws one cell of the library grid when invoked with an index inside a LazyGridItemScope. The
 * cell shows a task tile, a local asset preview or a cloud preview, checked in that order. Shared
 * MutableState values switch the cell between normal and managing mode and decide which badges
 * appear. Click and long-click handlers come from libraryItemClickAction and cloudManageAction,
 * and each is remembered against its inputs.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.VideoPlayBadge
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkBlack
import com.altanex.comic.ui.theme.paperWhite

import org.json.JSONObject

/** 创作库网格的一项 UI：封面预览、多选状态，以及点击/长按操作。
 *
 * @param items 网格的数据列表，按索引取出当前项。
 * @param resumeRevision 云端预览的分组键，变化时重建预览。
 */
internal class LibraryGridItemContent(
  private val items: List<CreationLibraryItem>,
  private val selectedCloudJson: MutableState<JSONObject?>,
  private val onManageWork: (Int) -> Unit,
  private val managing: MutableState<Boolean>,
  private val selected: MutableState<List<String>>,
  private val onOpenTask: (JSONObject) -> Unit,
  private val onOpenWork: (LocalAsset) -> Unit,
  private val actionBusy: MutableState<Boolean>,
  private val resumeRevision: Int,
  private val tab: MutableState<String>,
) {
  @Composable
  operator fun LazyGridItemScope.invoke(index: Int) {
    // Indexing throws if the index is outside items, so the grid's item count must match this
    // list.
    val item = items[index]
    val asset = item.local
    val task = item.task
    val cloud = item
      .cloud
    // An item counts as selected when its key is in the shared selection set.
    val isSelected = item.key in selected.value
    // Selection semantics are added only in managing mode and only for selectable items, so other
    // cells show no selected state.
    val cellModifier = Modifier
      .fillMaxWidth()
      .aspectRatio(3f / 4f)
      .then(Modifier.testTag(tag = item.tag))
      .clip(shape = RoundedCornerShape((6).dp))
      .then(
        if (managing.value &&
          item.selectable
        ) {
          Modifier.semantics(mergeDescendants = false) { this.selectionSemantics(selected = isSelected) }
        } else {
          Modifier
        },
      )
    Box(
      modifier =
        cellModifier.combinedClickable(
          enabled = !actionBusy.value &&
            (!managing.value ||
              item.selectable),
          onLongClick =
            if (item.task == null && !managing.value) {
              // The handler is rebuilt only when cloud, asset, the shared JSON state or the
              // callback changes, so recompositions reuse the same lambda.
              remember(
                cloud,
                selectedCloudJson,
                asset,
                onManageWork,
              ) {
                cloudManageAction(
                  cloud = cloud,
                  asset = asset,
                  selectedCloudJson = selectedCloudJson,
                  onManageWork = onManageWork,
                )
              }
            } else {
              null
            },
          onClick =
            remember(
              managing,
              selected,
              isSelected,
              item,
              task,
              onOpenTask,
              cloud,
              selectedCloudJson,
              asset,
              onOpenWork,
            ) {
              libraryItemClickAction(
                isSelected,
                item,
                task,
                onOpenTask,
                cloud,
                asset,
                onOpenWork,
                managing,
                selected,
                selectedCloudJson,
              )
            },
        ),
      contentAlignment = Alignment.TopStart,
    ) {
      // A task wins over a local asset, and a local asset wins over cloud data. When all three are
      // null, the cell shows only its badges.
      if (task != null) {
        LibraryTaskTile(
          task = task,
          animate = item.active,
        )
      } else if (asset != null) {
        AssetPreview(
          asset = asset,
          modifier = Modifier.fillMaxSize(),
        )
      } else if (cloud != null) {
        // Changing resumeRevision discards and recreates the cloud preview. getString throws if
        // the JSON has no "id".
        key(resumeRevision) {
          ServerMediaPreview(
            path = cloud.getString("id"),
            video = item.video,
            privatePreview = cloud.usesLibraryPrivatePreview(),
            modifier = Modifier.fillMaxSize(),
          )
        }
      }
      // In managing mode the selection circle takes this corner in place of the favorite badge.
      // The badge appears only for favorite local assets on the "收藏夹" tab.
      if (managing.value &&
        item.selectable
      ) {
        Box(
          modifier =
            Modifier
              .align(Alignment.TopStart)
              .padding(5.dp)
              .size(16.dp)
              .background(
                color =
                  if (isSelected) cyan else Color.Transparent,
                shape = CircleShape,
              ).border(
                1.dp,
                paperWhite,
                CircleShape,
              ),
          contentAlignment = Alignment.Center,
        ) {
          if (isSelected) {
            Icon(
              imageVector = Icons.Outlined.Check,
              contentDescription = "已选中",
              modifier = Modifier.size(13.dp),
              tint = inkBlack,
            )
          }
        }
      } else if (asset != null &&
        asset.favorite &&
        tab.value == "收藏夹"
      ) {
        Box(
          modifier = Modifier.align(Alignment.TopStart).padding(7.dp).size(22.dp),
          contentAlignment = Alignment.Center,
        ) { LanhuFavoriteBadge("已收藏") }
      }
      // Task tiles never get the video badge or duration, even when the item is a video.
      if (item.video && task == null) {
        VideoPlayBadge(
          modifier = Modifier.align(Alignment.TopEnd).padding(7.dp),
          size = 22.dp,
          contentDescription = "视频",
        )
        // The same bottom-end modifier goes to whichever duration label is chosen.
        Modifier.align(Alignment.BottomEnd).padding(5.dp).let { durationModifier ->
          if (asset != null) {
            LibraryVideoDuration(asset, durationModifier)
          } else if (cloud != null) {
            // 云端作品的时长取自 parameters_json，解析失败时不显示
            val milliseconds =
              runCatching {
                JSONObject(cloud.label("parameters_json")).optLong("duration")
              }.getOrDefault(0L)
            // optLong gives 0 when "duration" is absent, so a missing or zero duration also hides
            // the label.
            if (milliseconds > 0L) LibraryVideoDurationLabel(milliseconds, durationModifier)
          }
        }
      }
    }
  }
}
