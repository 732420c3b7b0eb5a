package com.altanex.comic.ui.screens

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.altanex.comic.R
import com.altanex.comic.model.DemoPuzzleChallenge
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import kotlin.random.Random

@Composable
internal fun DemoPuzzleDialog(
    onDismiss: () -> Unit,
    onVerified: () -> Unit,
    presetTarget: Float? = null
) {
    val challenge = remember {
        mutableStateOf(
            DemoPuzzleChallenge(
                target = presetTarget ?: Random.nextDouble(0.4, 0.8).toFloat(),
                createdAt = SystemClock.elapsedRealtime()
            )
        )
    }
    val position = remember { mutableFloatStateOf(0f) }
    val notice = remember { mutableStateOf("离线交互演示，不替代云端安全验证") }
    val travel = with(LocalDensity.current) { 203.dp.toPx() }
    val cover = ImageBitmap.imageResource(R.drawable.cover_star_train)

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        val screenHeight = LocalConfiguration.current.screenHeightDp
        val upperDrift = with(LocalDensity.current) {
            kotlin.math.min(62, ((screenHeight - 280) / 4).coerceAtLeast(0)).dp.roundToPx()
        }
        // Shift the dialog window upwards while shown and restore its original offset afterwards.
        DisposableEffect(dialogWindow, upperDrift) {
            val originalY = dialogWindow?.attributes?.y
            dialogWindow?.attributes = dialogWindow.attributes?.apply { y = -upperDrift }
            onDispose {
                if (originalY != null) {
                    dialogWindow?.attributes = dialogWindow?.attributes?.apply { y = originalY }
                }
            }
        }
        Column(
            Modifier
                .width(267.dp)
                .testTag("login-puzzle-dialog")
                .background(Color(0xFF282833), RoundedCornerShape(15.dp))
                .border(0.5.dp, Color(0xFF5A5A64), RoundedCornerShape(15.dp))
                .padding(13.dp)
        ) {
            Row(Modifier.fillMaxWidth().height(31.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("请完成安全验证", Modifier.weight(1f), color = paperWhite, fontSize = 14.sp)
                IconButton(onClick = onDismiss, Modifier.size(28.dp)) { BrushIcon(LobbyGlyph.Close, "关闭", open = true, tint = mutedWhite, boost = false) }
            }
            Box(Modifier.padding(top = 1.dp).width(241.dp).height(138.dp).clip(RoundedCornerShape(5.dp))) {
                Canvas(Modifier.fillMaxSize().testTag("login-puzzle-image")) {
                    val pieceWidth = size.width * 0.14f
                    val slotX = challenge.value.target * (size.width - pieceWidth)
                    val pieceX = position.floatValue * (size.width - pieceWidth)
                    val pieceY = size.height * 0.30f
                    val stroke = 1.dp.toPx()
                    drawImage(cover, dstSize = IntSize(size.width.toInt(), size.height.toInt()))
                    drawPath(puzzlePath(pieceY, pieceWidth, slotX), Color.Black.copy(alpha = 0.68f))
                    drawPath(puzzlePath(pieceY, pieceWidth, slotX), paperWhite.copy(alpha = 0.60f), style = Stroke(stroke))
                    clipPath(puzzlePath(pieceY, pieceWidth, pieceX), ClipOp.Intersect) {
                        drawImage(cover, dstOffset = IntOffset((pieceX - slotX).toInt(), 0), dstSize = IntSize(size.width.toInt(), size.height.toInt()))
                        drawRect(paperWhite.copy(alpha = 0.20f))
                    }
                    drawPath(puzzlePath(pieceY, pieceWidth, pieceX), paperWhite, style = Stroke(stroke))
                }
                IconButton(onClick = { refreshDemoPuzzle(challenge, position, notice) }, Modifier.align(Alignment.TopEnd).size(30.dp)) {
                    BrushIcon(LobbyGlyph.Refresh, "刷新", open = true, tint = paperWhite, boost = false)
                }
            }
            Box(
                Modifier
                    .padding(top = 11.dp)
                    .width(241.dp)
                    .height(37.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF42434F))
                    .border(0.5.dp, Color(0xFF92939D), RoundedCornerShape(10.dp))
                    .testTag("login-puzzle-slider")
                    .semantics {
                        contentDescription = "拼图滑块"
                        progressBarRangeInfo = ProgressBarRangeInfo(position.floatValue, 0f..1f)
                        setProgress { value ->
                            position.floatValue = value.coerceIn(0f, 1f)
                            true
                        }
                        customActions = listOf(
                            CustomAccessibilityAction("确认拼图位置") {
                                finishDemoPuzzle(onVerified, challenge, position, notice)
                                true
                            }
                        )
                    }
                    .draggable(
                        rememberDraggableState { delta ->
                            position.floatValue = (position.floatValue + delta / travel).coerceIn(0f, 1f)
                        },
                        Orientation.Horizontal,
                        startDragImmediately = true,
                        onDragStopped = { finishDemoPuzzle(onVerified, challenge, position, notice) }
                    )
            ) {
                Text("向右拖动滑块填充拼图", Modifier.align(Alignment.Center).padding(start = 38.dp), color = paperWhite, fontSize = 13.sp)
                PuzzleSliderThumb(position.floatValue)
            }
            Text(notice.value, Modifier.padding(top = 6.dp).testTag("login-puzzle-notice"), color = mutedWhite, fontSize = 9.sp, lineHeight = 12.sp)
        }
    }
}

private fun finishDemoPuzzle(
    onVerified: () -> Unit,
    challenge: MutableState<DemoPuzzleChallenge>,
    position: MutableFloatState,
    notice: MutableState<String>
) {
    if (challenge.value.verify(position.floatValue, SystemClock.elapsedRealtime())) {
        onVerified()
    } else {
        position.floatValue = 0f
        notice.value = "未对齐或已过期，请重试或刷新"
    }
}

private fun refreshDemoPuzzle(
    challenge: MutableState<DemoPuzzleChallenge>,
    position: MutableFloatState,
    notice: MutableState<String>
) {
    challenge.value = DemoPuzzleChallenge(Random.nextDouble(0.4, 0.8).toFloat(), SystemClock.elapsedRealtime())
    position.floatValue = 0f
    notice.value = "已刷新，请重新拖动滑块"
}

// Square piece with a round notch cut into its top edge and a round knob added on its bottom edge.
private fun puzzlePath(top: Float, side: Float, left: Float): Path {
    val body = Path().apply { addRect(Rect(left, top, left + side, top + side)) }
    val ovalLeft = left + 0.32f * side
    val ovalRight = left + 0.68f * side
    val notch = Path().apply { addOval(Rect(ovalLeft, top - 0.18f * side, ovalRight, top + 0.18f * side)) }
    val knob = Path().apply { addOval(Rect(ovalLeft, top + 0.82f * side, ovalRight, top + side * 1.18f)) }
    return Path.combine(PathOperation.Union, Path.combine(PathOperation.Difference, body, notch), knob)
}
