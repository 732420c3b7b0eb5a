/*
 * Shows a one-time welcome credit grant and draws the full-screen dialog that presents it.
 * `rememberWelcomeGrant` reads the session. When a login grant is pending, it fetches the grant
 * endpoint and records the grant id in shared preferences under the account key. It then publishes
 * the JSON into Compose state. The returned `WelcomeGrant` carries the amount and a callback that
 * clears that state, which the caller can pass on as the amount and dismissal for
 * `WelcomeGrantDialog`. The dialog stacks a decorative header, a dark body card and a close
 * button, and switches to a compact layout on short screens.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.altanex.comic.R
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.LanhuGlyph
import com.altanex.comic.ui.components.proAccentGradient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

/**
 * Returns null until a grant for the current account scope has been fetched, checked and marked as
 * shown. After that it returns the amount with a callback that hides it again. It must be called
 * from composition because it reads `LocalContext` and keys state and effects on session values.
 */
@Composable
fun rememberWelcomeGrant(): WelcomeGrant? {
    val context = LocalContext.current
    val session = ServerSession.get(context)
    // With no profile the id is empty, so `accountKey` becomes the base URL followed by a bare
    // colon and still scopes by server.
    val userId = session.profile?.optString("id") ?: ""
    val accountKey = "${session.baseUrl}:$userId"
    // Adding `readCacheEpoch` means a new epoch or account gives a new key for the `remember`
    // below. That drops any grant still held for the old scope.
    val grantScope = "$accountKey:${session.readCacheEpoch}"
    val loginGrant = session.welcomeGrantLogin
    // Remembered without a key, so one preferences handle serves every account. Accounts are told
    // apart only by the key prefix.
    val prefs = remember { context.getSharedPreferences("welcome_grants", Context.MODE_PRIVATE) }
    val grant = remember(grantScope) { mutableStateOf<JSONObject?>(null) }
    // Reruns whenever the scope or the pending login grant changes. A null login grant ends the
    // effect at once, so nothing is fetched until the session holds one.
    LaunchedEffect(grantScope, loginGrant) {
        val currentLogin = loginGrant ?: return@LaunchedEffect
        // Checked before the network call so a stale login grant never triggers a request.
        if (!session.isCurrentWelcomeGrant(currentLogin)) return@LaunchedEffect
        // Cancellation is rethrown so the effect stops with its coroutine. Any other request
        // failure ends the effect quietly and no dialog appears.
        val body = try { session.request("/api/client/welcome-grant") } catch (e: CancellationException) { throw e } catch (_: Exception) { return@LaunchedEffect }
        try {
            val data = JSONObject(body)
            // Stops here if the effect was cancelled while the response was being parsed, before
            // any state or preferences are touched.
            currentCoroutineContext().ensureActive()
            // Checked again because the session's current login grant may have changed during the
            // request.
            if (!session.isCurrentWelcomeGrant(currentLogin)) return@LaunchedEffect
            val grantId = data.optString("grantId")
            // All four must hold. For example, `eligible=true`, `amount=500`, `grantId="g1"` and
            // no stored flag give true. An amount of 0, a blank id or an already-stored
            // `accountKey:g1` flag each give false.
            val shouldScheduleReveal = data.optBoolean("eligible") &&
                data.optLong("amount") > 0 &&
                grantId.isNotBlank() &&
                !prefs.getBoolean("$accountKey:$grantId", false)
            // `consumeWelcomeGrant` runs first and always, so the login grant is consumed even
            // when the response is ineligible. Only a true result together with an eligible
            // response goes on.
            if (!session.consumeWelcomeGrant(currentLogin) || !shouldScheduleReveal) return@LaunchedEffect
            // The grant is marked as shown before the state is set, so a later recomposition or
            // relaunch for this account never reveals the same grant id twice.
            prefs.edit().putBoolean("$accountKey:$grantId", true).apply()
            // Setting the state triggers recomposition, and the return path below then yields a
            // non-null `WelcomeGrant`.
            grant.value = data
        } catch (e: CancellationException) { throw e } catch (_: Exception) {}
    }
    val current = grant.value ?: return null
    // `getLong` is reached only for data already checked to have a positive amount. The callback
    // clears only the in-memory state, and the stored flag stays set.
    return WelcomeGrant(current.getLong("amount")) { grant.value = null }
}

/**
 * Full-screen dialog showing the granted amount. A backdrop tap, the system back request, the main
 * button and the close button all call the same `onDismiss`.
 */
@Composable
fun WelcomeGrantDialog(amount: Long, onDismiss: () -> Unit) {
    val cyan = Color(0xFF52E8F2)
    val ink = Color(0xFF282832)
    val action = proAccentGradient()
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        val density = LocalDensity.current
        // Extra height that font scaling adds to a 21sp line. At scale 1.0 it is 0dp, and at 1.3
        // it is 21 × 1.3 − 21 = 6.3dp.
        val fontScale = with(density) { 21.sp.toDp() } - 21.dp
        val densityChange = rememberFullscreenSafePadding()
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().padding(densityChange),
            propagateMinConstraints = false,
            contentAlignment = Alignment.Center
        ) {
            // Screens shorter than 360dp get the compact layout, which drops the ribbon, sparkle
            // and strap art and uses smaller heights.
            val compact = maxHeight < 360.dp
            // Full layout at font scale 1.3 gives 126 + 6.3 = 132.3dp. `coerceAtLeast` keeps a
            // smaller font scale from shrinking the header below its base.
            val topHeight = (if (compact) 62 else 126).dp + fontScale.coerceAtLeast(0.dp)
            val bodyHeight = (if (compact) 155 else 184).dp
            // Transparent backdrop behind the card that turns any tap outside the card into a
            // dismissal.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .pointerInput(onDismiss) { detectTapGestures(onTap = { onDismiss() }) }
            )
            // The empty tap detector consumes taps on the card, so they never reach the backdrop
            // and close the dialog.
            Column(
                modifier = Modifier
                    .pointerInput(Unit) { detectTapGestures(onTap = { }) }
                    .widthIn(max = 291.dp)
                    .padding(horizontal = 12.dp)
                    .testTag("welcome-grant-dialog"),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // `weight` with `fill=false` lets this area shrink and scroll on short screens
                // instead of pushing the close button off screen. The minimum height keeps the
                // header and body both in view.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .heightIn(min = topHeight + bodyHeight),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Header outline: a peak at top centre, sloped shoulders to 12% of the height,
                    // curved corners down to 40%, then straight sides to the bottom.
                    val ribbon = GenericShape { size, _ ->
                        moveTo(size.width * 0.5f, 0f)
                        lineTo(size.width * 0.88f, size.height * 0.12f)
                        quadraticTo(size.width, size.height * 0.18f, size.width, size.height * 0.40f)
                        lineTo(size.width, size.height)
                        lineTo(0f, size.height)
                        lineTo(0f, size.height * 0.40f)
                        quadraticTo(0f, size.height * 0.18f, size.width * 0.12f, size.height * 0.12f)
                        close()
                    }
                    // Header band. At font scale 1.0 the full layout ends at 32 + 119 = 151dp,
                    // 25dp below where the body starts at 126dp. Compact ends at 69dp against
                    // 62dp. The body card, drawn later, overlaps that strip.
                    Column(
                        modifier = Modifier
                            .padding(top = if (compact) 0.dp else 32.dp)
                            .fillMaxWidth()
                            .height((if (compact) 69 else 119).dp + fontScale.coerceAtLeast(0.dp))
                            .clip(if (compact) RoundedCornerShape(12.dp) else ribbon)
                            .background(Brush.verticalGradient(listOf(Color(0xFF9CF3F8), cyan)))
                            .padding(top = if (compact) 5.dp else 35.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("欢迎！领取新人创作福利", color = Color(0xFF234651), fontSize = 14.sp, lineHeight = 21.sp)
                        Spacer(Modifier.height(7.dp))
                        Image(
                            painter = painterResource(R.drawable.lanhu_welcome_heading),
                            contentDescription = "恭喜获得新人免费算力",
                            modifier = Modifier.width(190.dp).height(23.5.dp)
                        )
                    }
                    // Sparkle art is drawn only in the full layout.
                    if (!compact) {
                    Canvas(Modifier.padding(start = 5.dp, top = 42.dp).size(48.dp, 53.dp)) {
                        // Centre of the sparkle. Its four-pointed star reaches 20dp up, 22dp down
                        // and 19dp to each side, with a 1dp waist between the points.
                        val c = Offset(size.width * 0.52f, size.height * 0.40f)
                        drawCircle(Brush.radialGradient(listOf(Color.White.copy(0.85f), Color.Transparent), c, 11.dp.toPx()), 11.dp.toPx(), c)
                        val petal = Path().apply {
                            moveTo(c.x, c.y - 20.dp.toPx())
                            lineTo(c.x + 1.dp.toPx(), c.y - 1.dp.toPx())
                            lineTo(c.x + 19.dp.toPx(), c.y)
                            lineTo(c.x + 1.dp.toPx(), c.y + 1.dp.toPx())
                            lineTo(c.x, c.y + 22.dp.toPx())
                            lineTo(c.x - 1.dp.toPx(), c.y + 1.dp.toPx())
                            lineTo(c.x - 19.dp.toPx(), c.y)
                            lineTo(c.x - 1.dp.toPx(), c.y - 1.dp.toPx())
                            close()
                        }
                        drawPath(petal, Color.White.copy(0.80f))
                        // Four small glints at fixed positions within the 48 × 53dp canvas.
                        listOf(Offset(9.dp.toPx(), 16.dp.toPx()), Offset(37.dp.toPx(), 11.dp.toPx()), Offset(39.dp.toPx(), 39.dp.toPx()), Offset(2.dp.toPx(), 32.dp.toPx())).forEach {
                            drawCircle(Brush.radialGradient(listOf(Color.White.copy(0.90f), Color.Transparent), it, 2.dp.toPx()), 2.dp.toPx(), it)
                        }
                    }
                    }
                    if (!compact) {
                    // Decoration centred over the header peak: a dark knot near the bottom with
                    // two purple round-capped curves rising from it.
                    Canvas(Modifier.align(Alignment.TopCenter).size(70.dp, 61.dp)) {
                        drawCircle(ink, 9.dp.toPx(), Offset(size.width / 2, size.height * 0.80f))
                        val strap = Path().apply {
                            moveTo(size.width * 0.52f, size.height * 0.78f)
                            cubicTo(size.width * 0.02f, size.height * 0.70f, size.width * 0.62f, size.height * 0.18f, size.width * 0.97f, 4.dp.toPx())
                            moveTo(size.width * 0.51f, size.height * 0.56f)
                            quadraticTo(size.width * 0.47f, size.height * 0.34f, size.width * 0.23f, 7.dp.toPx())
                        }
                        drawPath(strap, Color(0xFFB3A3FF), style = Stroke(3.dp.toPx(), cap = StrokeCap.Round))
                    }
                    }
                    // Dark body card. Its top padding equals `topHeight`, so it stays below the
                    // header even when font scaling grows both.
                    Column(
                        modifier = Modifier
                            .padding(top = topHeight)
                            .fillMaxWidth()
                            .heightIn(min = bodyHeight)
                            .clip(RoundedCornerShape(16.dp))
                            .background(ink)
                            .border(0.5.dp, Color.White.copy(0.24f), RoundedCornerShape(16.dp))
                            .padding(start = 18.dp, top = if (compact) 10.dp else 24.dp, end = 18.dp, bottom = if (compact) 10.dp else 19.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Amount row, with the credits glyph drawn in the same cyan as the text.
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            LanhuGlyph("credits", cyan, Modifier.size(22.dp))
                            Text("${amount}算力值", color = cyan, fontSize = 22.sp, fontWeight = FontWeight.Medium, lineHeight = 33.sp)
                        }
                        Spacer(Modifier.height(11.5.dp))
                        Text(
                            "算力已自动发放至你的账号，可前往会员中心查看剩余算力",
                            modifier = Modifier.width(216.5.dp),
                            color = Color(0xFF9C9E9D),
                            fontSize = 11.sp,
                            lineHeight = 17.25.sp,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(12.dp).weight(1f, fill = false))
                        // Main action. A 37dp minimum height lets the label grow with font scale,
                        // and a tap dismisses like every other path.
                        Box(
                            Modifier.width(183.dp).heightIn(min = 37.dp).clip(CircleShape).background(action).clickable(onClick = onDismiss),
                            contentAlignment = Alignment.Center
                        ) { Text("开心收下", color = Color(0xFF080719), fontSize = 14.sp, lineHeight = 21.sp) }
                    }
                }
                // A 44dp touch target around a 24dp visible circle. The semantics description
                // gives screen readers a label, since the button has no text.
                Box(
                    Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onDismiss).semantics { contentDescription = "关闭新人福利" },
                    contentAlignment = Alignment.Center
                ) {
                    Box(Modifier.size(24.dp).background(Color.White.copy(0.20f), CircleShape).border(0.5.dp, Color.White.copy(0.45f), CircleShape))
                    // The cross is two 1dp diagonal lines corner to corner across a 10dp square.
                    Canvas(Modifier.size(10.dp)) {
                        drawLine(Color.White, Offset.Zero, Offset(size.width, size.height), 1.dp.toPx(), StrokeCap.Round)
                        drawLine(Color.White, Offset(size.width, 0f), Offset(0f, size.height), 1.dp.toPx(), StrokeCap.Round)
                    }
                }
            }
        }
    }
}
