/*
 * Renders a sample-prompt section for a lazy list item: a header row whose tap target advances a
 * shared batch counter, followed by chips for the current mode's sample list. That list is rotated
 * by the counter, then split into rows. The counter, mode, selection and prompt are all
 * caller-owned state. Bumping the counter recomposes the section with a different starting entry,
 * and the selection and prompt states are handed on unchanged to SampleChips.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.CreationMode
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/**
 * The opt-in is needed because FlowRow, used below, is marked with ExperimentalLayoutApi.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LazyItemScope.SamplesItem(
    sampleBatch: MutableIntState,
    mode: MutableState<CreationMode>,
    sampleSelection: MutableState<String>,
    prompt: MutableState<String>,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the header text all the leftover width, which pushes the refresh control
        // to the far end of the row.
        Text(
            text = "不知道写什么？试试示例",
            modifier = Modifier.weight(1f),
            color = paperWhite,
            fontSize = 14.sp,
            lineHeight = 21.sp,
            fontWeight = FontWeight.Bold,
        )
        // Tapping anywhere on this inner row raises the counter by one. The value is never wrapped
        // here, because the rotation reduces it modulo the list size.
        Row(
            modifier = Modifier
                .clickable { sampleBatch.setSampleBatch(sampleBatch.getSampleBatch() + 1) }
                .padding(vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "换一批",
                color = Color(0xFF9C9E9D),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 19.5.sp,
            )
            Icon(
                imageVector = Icons.Outlined.Refresh,
                contentDescription = "换一批示例",
                tint = mutedWhite,
                modifier = Modifier.size(17.dp),
            )
        }
    }
    Spacer(modifier = Modifier.height(8.dp))
    // Only IMAGE_VIDEO gets the eight-entry list; every other mode falls back to the seven-entry
    // list.
    val samples = if (mode.getMode() == CreationMode.IMAGE_VIDEO) {
        listOf("运动特效", "高能转场", "丝滑运镜", "萌宠变身", "循环动画", "商品展示", "梦幻光影", "人物特写")
    } else {
        listOf("日系剧场版", "梦幻治愈系", "热血高校", "国风动漫", "赛博都市", "古风幻想", "校园治愈")
    }
    // Rotate the sample list by the current batch so each refresh starts at a different entry
    val rotated = samples.drop(sampleBatch.getSampleBatch() % samples.size) + samples.take(sampleBatch.getSampleBatch() % samples.size)
    // Worked example: in TEXT_VIDEO with batch 9, 9 % 7 = 2, so the list starts at its third entry
    // and the first two entries move to the end. That gives a row of 3 chips and then a row of 4.
    // Other modes keep one row and let FlowRow wrap it.
    val rows = when (mode.getMode()) {
        CreationMode.TEXT_VIDEO -> listOf(rotated.take(3), rotated.drop(3))
        else -> listOf(rotated)
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each row gets its own FlowRow, so TEXT_VIDEO's first three chips never share a line with
        // the rest.
        rows.forEach { row ->
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SampleChips(row, sampleSelection, prompt)
            }
        }
    }
}

/**
 * These accessors read and write the state's value directly. A write notifies every composable
 * that read it, which is how a tap re-rotates the chips.
 */
private fun MutableIntState.getSampleBatch(): Int = value

private fun MutableIntState.setSampleBatch(value: Int) {
    this.value = value
}

private fun MutableState<CreationMode>.getMode(): CreationMode = value
