/*
 * Draws an export status card in one of three states, chosen from the constructor values. A
 * success card shows when finished is true; a failure card shows when error holds non-blank text;
 * otherwise a progress card shows with a cancel pill beneath it. The class only holds this state
 * and the callbacks, and its invoke extension runs inside a BoxWithConstraints scope so it can
 * read maxHeight to place the column. Finished is checked first, so a finished export that still
 * carries error text shows success. The success and failure cards both close through onDismiss,
 * and only the progress state offers onCancel.
 */
package com.altanex.comic.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.ui.screens.CreationLoadingIndicator
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite

/**
 * Every value is read-only, so moving to another state means building a new instance. completed
 * and total are only turned into text, and nothing here keeps completed within 0..total.
 */
internal class ExportStatusBoxContent(
    private val finished: Boolean,
    private val error: String,
    private val onCancel: () -> Unit,
    private val onDismiss: () -> Unit,
    private val completed: Int,
    private val total: Int,
) {
    /**
     * This is an operator extension on BoxWithConstraintsScope, so it can be called as content()
     * only where that receiver is in scope.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // The top padding is maxHeight minus 280dp, floored at zero and capped at 196dp. For
        // example, a 400dp box gives 120dp, a 600dp box gives 196dp and a 250dp box gives 0dp.
        Column(
            modifier = Modifier
                .padding(top = minOf(196.dp, (maxHeight - 280.dp).coerceAtLeast(0.dp)))
                .width(267.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // One shape is shared by clip and border so the outline follows the clipped rounded
            // corners.
            val cardShape = RoundedCornerShape(15.dp)
            if (finished) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 181.dp)
                        .clip(cardShape)
                        .background(Color(0xFF272733))
                        .border(0.5f.dp, Color.White.copy(alpha = 0.25f), cardShape)
                        .testTag("export-success-card"),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(modifier = Modifier.height(20.dp))
                    Box(
                        modifier = Modifier.size(27.dp).background(Color(0xFF00CE35), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Check,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                    Spacer(modifier = Modifier.height(10.5f.dp))
                    Text(
                        text = "保存成功",
                        color = PaperWhite,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 24.sp,
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                    Text(
                        text = "已保存至相册",
                        color = MutedWhite,
                        fontSize = 13.sp,
                        fontWeight = FontWeight(350),
                        lineHeight = 19.5f.sp,
                    )
                    Spacer(modifier = Modifier.height(18.dp))
                    // Confirming success calls onDismiss. The caller decides what happens next,
                    // since this card changes no state itself.
                    ExportStatusConfirmButton(onDismiss)
                }
            } else if (!error.isBlank()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(cardShape)
                        .background(Color(0xFF272733))
                        .border(0.5f.dp, Color.White.copy(alpha = 0.25f), cardShape)
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier.size(27.dp).background(Color(0xFFFF541D), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "!",
                            color = Color.White,
                            fontSize = 24.sp,
                        )
                    }
                    Text(
                        text = "保存失败",
                        color = PaperWhite,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 24.sp,
                    )
                    Text(
                        text = "$error（已完成 $completed/$total）",
                        color = MutedWhite,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                    )
                    ExportStatusConfirmButton(onDismiss)
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 158.dp)
                        .clip(cardShape)
                        .background(Color(0xFF272733))
                        .border(0.5f.dp, Color.White.copy(alpha = 0.25f), cardShape)
                        .testTag("export-progress-card"),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(modifier = Modifier.height(36.9f.dp))
                    // The spacer heights around the indicator are fixed, so the card's 158dp
                    // minimum height is normally reached without stretching.
                    CreationLoadingIndicator(modifier = Modifier.size(width = 30.dp, height = 31.dp))
                    Spacer(modifier = Modifier.height(32.6f.dp))
                    Text(
                        text = "(${(completed + 1).coerceAtMost(total)}/$total)素材下载中…",
                        color = PaperWhite,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 21.sp,
                    )
                }
            }
            // This condition repeats the progress branch's test, so the cancel pill appears only
            // under the progress card.
            if (!finished && error.isBlank()) {
                Spacer(modifier = Modifier.height(22.5f.dp))
                Box(
                    modifier = Modifier
                        .widthIn(min = 92.dp)
                        .heightIn(min = 37.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.13f))
                        .border(0.5f.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(50))
                        .clickable(onClick = onCancel),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("取消", color = PaperWhite, fontSize = 14.sp, lineHeight = 21.sp)
                }
            }
        }
    }
}
