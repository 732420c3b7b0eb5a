package com.altanex.comic.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.altanex.comic.ui.theme.PaperWhite

/**
 * 视频播放角标组件
 *
 * 可复用的半透明圆形背景 + 白色三角播放图标。
 *
 * @param modifier 外部 Modifier
 * @param size 圆形背景的直径（默认 24.dp）
 * @param contentDescription 无障碍描述（默认"播放视频"，null 则不添加语义）
 */
@Composable
fun VideoPlayBadge(
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    contentDescription: String? = "播放视频"
) {
    // The badge is a square of the given size with a 30%-black circle behind it; if
    // contentDescription is null, a bare Modifier is chained, so no semantics are attached.
    Box(
        modifier = modifier
            .size(size)
            .background(Color.Black.copy(alpha = 0.3f), CircleShape)
            .then(if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier),
        contentAlignment = Alignment.Center
    ) {
        // The triangle's box scales with the badge: at the default 24.dp it is 7.2.dp wide and
        // about 9.36.dp tall, and the Box centers it.
        VideoPlayTriangle(
            modifier = Modifier.size(width = size * 0.3f, height = size * 0.39f)
        )
    }
}

/**
 * Draws a filled, right-pointing triangle with its flat side on the left, sized to its canvas.
 */
@Composable
private fun VideoPlayTriangle(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val triangleLeftOffsetFactor = 0.08f
        // Every vertex is moved right by 8% of the canvas width.
        val triangleLeftOffset = triangleLeftOffsetFactor * size.width

        val path = Path().apply {
            moveTo(triangleLeftOffset, 0f)
            // The tip is placed at the full width plus that shift, so it reaches past the canvas
            // edge; a 10 px-wide canvas puts the tip at 10.8 px.
            lineTo(size.width + triangleLeftOffset, size.height / 2)
            lineTo(triangleLeftOffset, size.height)
            close()
        }
        drawPath(path, PaperWhite)
    }
}
