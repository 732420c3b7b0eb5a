/*
 * Runs a slide-to-fit puzzle check for a phone number and returns a proof string from the server
 * session on success. The user drags a slider, which holds a normalized 0..1 position, from which
 * the piece is drawn and the pixel offset sent to the server is computed. `refresh` fetches a
 * challenge and `verify` submits the position once, both in coroutines on the composition scope;
 * the busy, complete and attempted flags keep them from overlapping or repeating. All state is
 * remembered per phone, so a new phone resets the dialog. After each network step the code
 * re-checks that the dialog is open and the session identity unchanged before applying results.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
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
import com.altanex.comic.data.ServerHttpException
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkBlack
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import com.altanex.comic.ui.theme.violet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

/**
 * Shows the puzzle in a dialog; `onVerified` receives the proof exactly once, since `complete`
 * blocks any later verify or refresh.
 */
@Composable
fun ServerSmsPuzzleDialog(phone: String, onDismiss: () -> Unit, onVerified: (String) -> Unit) {
    val server = ServerSession.get(LocalContext.current)
    val scope = rememberCoroutineScope()
    // Captured once per phone; `checkIdentity` compares later identities against this snapshot.
    val startingIdentity = remember(phone) { puzzleIdentity(server) }
    var challenge by remember(phone) { mutableStateOf<ServerPuzzle?>(null) }
    var position by remember(phone) { mutableFloatStateOf(0f) }
    var busy by remember(phone) { mutableStateOf(false) }
    var notice by remember(phone) { mutableStateOf("") }
    var complete by remember(phone) { mutableStateOf(false) }
    // Set only by `dismiss`, so in-flight requests fail at their next identity check instead of
    // applying results to a closed dialog.
    var dismissed by remember(phone) { mutableStateOf(false) }
    // Allows one submission per challenge; only `refresh` clears it, so after a failed verify the
    // user must load a new puzzle.
    var attempted by remember(phone) { mutableStateOf(false) }

    // The flag is set before the callback so coroutines still running see the dialog as closed.
    fun dismiss() {
        dismissed = true
        onDismiss()
    }

    // Aborts when the dialog was closed or the signed-in identity changed meanwhile.
    fun checkIdentity() {
        if (dismissed || startingIdentity != puzzleIdentity(server)) {
            throw IllegalStateException("登录状态已改变，请关闭后重新验证")
        }
    }

    // Ignored while a request runs or after success; old challenge, position and attempt are
    // cleared up front so no stale image stays visible during the fetch.
    fun refresh() {
        if (busy || complete) return
        busy = true
        notice = ""
        challenge = null
        position = 0f
        attempted = false
        scope.launch {
            try {
                checkIdentity()
                val body = JSONObject().put("phone", phone).put("agreed", true)
                val response = server.request("/api/auth/captcha/start", "POST", body)
                val json = JSONObject(response)
                // `ServerPuzzle.fromJson` runs on the Default dispatcher, off the main thread.
                val parsed = withContext(Dispatchers.Default) { ServerPuzzle.read(json) }
                // Checked again because the session may have changed while the request was
                // suspended.
                checkIdentity()
                challenge = parsed
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                notice = puzzleRequestMessage(error, "安全验证暂不可用，请刷新重试")
            } finally {
                // Runs on every outcome, including cancellation, so the controls never stay
                // locked.
                busy = false
            }
        }
    }

    fun verify() {
        val puzzle = challenge ?: return
        // `attempted` is set before launching, so a drag release and the accessibility action
        // cannot both submit.
        if (busy || complete || attempted) return
        attempted = true
        busy = true
        notice = ""
        // Maps the normalized position to the piece's left edge in image units: width 300,
        // pieceWidth 60, position 0.5 gives 0.5 × 240 = 120.
        val x = (position * (puzzle.width - puzzle.pieceWidth)).roundToInt()
        scope.launch {
            try {
                checkIdentity()
                val body = JSONObject().put("phone", phone)
                    .put("challengeId", puzzle.id)
                    .put("position", x)
                    .put("agreed", true)
                val response = server.request("/api/auth/captcha/verify", "POST", body)
                val json = JSONObject(response)
                checkIdentity()
                val proof = json.getString("captchaProof")
                // Accepts only a 43-character string of letters, digits, underscore and hyphen;
                // anything else is treated as a failed verification.
                if (!proof.matches(Regex("[A-Za-z0-9_-]{43}"))) throw IllegalStateException("验证回执异常，请刷新")
                // Marked complete before the callback so any recomposition it triggers already
                // sees the controls disabled.
                complete = true
                onVerified(proof)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On failure the thumb snaps back to the start, but `attempted` stays true, so
                // only a refresh re-enables the slider.
                position = 0f
                notice = puzzleRequestMessage(error, "验证失败，请刷新重试")
            } finally {
                busy = false
            }
        }
    }

    // Fetches the first challenge on entry and again whenever the phone changes.
    LaunchedEffect(phone) { refresh() }
    // Track length in pixels (240dp minus the 37dp thumb); drag deltas are divided by it, so
    // dragging the full 203dp changes position by 1.
    val travel = with(LocalDensity.current) { (240.dp - 37.dp).toPx() }
    // State is read once into locals so the canvas, semantics and hint text in this pass all use
    // the same values.
    val shownPuzzle = challenge
    val shownPosition = position
    val shownNotice = notice
    val loading = busy
    val canRefresh = !loading && !complete
    val canVerify = canRefresh && shownPuzzle != null && !attempted
    // The first matching case wins: loading with no puzzle means fetching, loading with a puzzle
    // means verifying, and a used or missing puzzle asks for a refresh.
    val sliderHint = when {
        loading && shownPuzzle == null -> "正在获取验证图…"
        loading -> "正在验证…"
        shownPuzzle != null && !attempted -> "向右拖动滑块填充拼图"
        else -> "刷新后重新验证"
    }
    Dialog(
        onDismissRequest = ::dismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        val dialogView = LocalView.current
        val dialogWindow = (dialogView.parent as? DialogWindowProvider)?.window
        val dialogDensity = LocalDensity.current
        val configuration = LocalConfiguration.current
        // Lifts the window by a quarter of the screen height left over after 280dp, clamped to
        // 0..62dp: a 400dp screen gives 30dp, and a 640dp screen gives 90, capped at 62dp.
        val topBias = with(dialogDensity) { (((configuration.screenHeightDp - 280) / 4).coerceAtLeast(0).coerceAtMost(62)).dp.roundToPx() }
        // Shifts the dialog window upward while it is shown.
        DisposableEffect(dialogWindow, topBias) {
            // Kept so the original offset can be put back when the effect is disposed or its keys
            // change.
            val previousY = dialogWindow?.attributes?.y
            if (dialogWindow != null) {
                dialogWindow.attributes = dialogWindow.attributes?.apply { y = -topBias }
            }
            // Reassigning `attributes` is what applies the restored offset to the window.
            onDispose {
                dialogWindow?.attributes?.let { attributes ->
                    attributes.y = previousY ?: 0
                    dialogWindow.attributes = attributes
                }
            }
        }
        Column(
            modifier = Modifier
                .width(267.dp)
                .testTag("server-puzzle-dialog")
                .background(Color(0xFF282833), RoundedCornerShape(15.dp))
                .border(0.5.dp, Color(0xFF5A5A64), RoundedCornerShape(15.dp))
                .padding(13.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(31.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = "请完成安全验证",
                    color = paperWhite,
                    fontSize = 14.sp,
                    modifier = Modifier.weight(1f),
                )
                IconButton(
                    onClick = ::dismiss,
                    modifier = Modifier.size(28.dp),
                ) {
                    Icon(Icons.Default.Close, null)
                }
            }
            Box(
                modifier = Modifier
                    .padding(top = 1.dp)
                    .width(241.dp)
                    .height(138.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(inkBlack),
                contentAlignment = Alignment.Center,
            ) {
                // With no challenge, a prompt shows in place of the image: a loading text or a
                // pointer to the refresh button.
                if (shownPuzzle == null) {
                    Text(
                        if (loading) "正在获取验证图…" else "点击右上角刷新",
                        color = mutedWhite,
                        fontSize = 12.sp,
                    )
                } else {
                    Canvas(
                        Modifier
                            .fillMaxSize()
                            .testTag("server-puzzle-image"),
                    ) {
                        // The background is stretched to fill the canvas, so the axes scale
                        // independently below.
                        drawImage(shownPuzzle.background, dstSize = IntSize(size.width.toInt(), size.height.toInt()))
                        // Converts image units to canvas pixels so the piece lines up with the
                        // stretched background.
                        val scaleX = size.width / shownPuzzle.width
                        val scaleY = size.height / shownPuzzle.height
                        drawImage(
                            shownPuzzle.piece,
                            dstOffset = IntOffset(
                                x = ((shownPuzzle.width - shownPuzzle.pieceWidth) * shownPosition * scaleX).roundToInt(),
                                y = (shownPuzzle.pieceY * scaleY).roundToInt(),
                            ),
                            dstSize = IntSize(
                                width = (shownPuzzle.pieceWidth * scaleX).roundToInt(),
                                height = (shownPuzzle.pieceWidth * scaleY).roundToInt(),
                            ),
                        )
                    }
                }
                // Drawn on top of the image at the top-right corner, and disabled while busy or
                // after success.
                IconButton(
                    onClick = ::refresh,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(30.dp),
                    enabled = canRefresh,
                ) {
                    Icon(Icons.Default.Refresh, null)
                }
            }
            Box(
                modifier = Modifier
                    .padding(top = 11.dp)
                    .width(241.dp)
                    .height(37.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF42434F))
                    .border(0.5.dp, Color(0xFF92939D), RoundedCornerShape(10.dp))
                    .testTag("server-puzzle-slider")
                    .semantics {
                        contentDescription = "拼图滑块"
                        // Reports the current 0..1 position so accessibility services can read
                        // slider progress.
                        progressBarRangeInfo = ProgressBarRangeInfo(shownPosition, 0f..1f)
                        if (!canVerify) {
                            disabled()
                        } else {
                            // Non-finite values are rejected and others clamped, so assistive
                            // input cannot push position outside 0..1.
                            setProgress { value ->
                                if (value.isFinite()) {
                                    position = value.coerceIn(0f, 1f)
                                    true
                                } else {
                                    false
                                }
                            }
                            // Gives assistive-technology users an explicit way to submit, since
                            // sighted users submit by releasing the drag.
                            customActions = listOf(CustomAccessibilityAction("确认拼图位置") { verify(); true })
                        }
                    }
                    .draggable(
                        state = rememberDraggableState { position = (position + it / travel).coerceIn(0f, 1f) },
                        orientation = Orientation.Horizontal,
                        enabled = canVerify,
                        startDragImmediately = true,
                        onDragStopped = { verify() },
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    sliderHint,
                    color = paperWhite,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(start = 38.dp),
                )
                PuzzleSliderThumb(shownPosition)
            }
            if (shownNotice.isNotBlank()) {
                Text(
                    shownNotice,
                    color = cyan,
                    fontSize = 10.sp,
                    lineHeight = 14.sp,
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .testTag("server-puzzle-notice"),
                )
            }
        }
    }
}

/**
 * Statuses 401, 404 and 405 get a generic unavailable message; other errors show their own
 * non-blank message, else the fallback.
 */
internal fun puzzleRequestMessage(error: Exception, fallback: String): String {
    val status = (error as? ServerHttpException)?.status
    return if (status == 401 || status == 404 || status == 405) {
        "安全验证服务暂不可用，请稍后刷新重试"
    } else {
        error.message?.takeIf(String::isNotBlank) ?: fallback
    }
}

/**
 * Joins base URL, cache epoch and profile id, so a change in any of them counts as a different
 * identity; a missing profile contributes an empty id.
 */
internal fun puzzleIdentity(server: ServerSession): String =
    "${server.baseUrl}|${server.readCacheEpoch}|${server.profile?.optString("id").orEmpty()}"

/**
 * Positions the thumb by the same 203dp span used for drag travel, so at position 1 it sits 203dp
 * plus its 5dp padding from the start.
 */
@Composable
fun BoxScope.PuzzleSliderThumb(position: Float) {
    Box(
        Modifier
            .align(Alignment.CenterStart)
            .offset { IntOffset((position * 203).dp.roundToPx(), 0) }
            .padding(start = 5.dp)
            .size(width = 38.dp, height = 27.dp)
            .background(Brush.horizontalGradient(listOf(violet, cyan)), RoundedCornerShape(5.dp))
            .testTag("puzzle-slider-thumb"),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowForward,
            contentDescription = null,
            tint = Color(0xFF293C44),
            modifier = Modifier
                .size(21.dp)
                .testTag("puzzle-slider-arrow"),
        )
    }
}
