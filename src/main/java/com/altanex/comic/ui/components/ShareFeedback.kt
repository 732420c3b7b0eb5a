/*
 * Holds at most one short share or report message in a state flow for the UI, tagged with a hashed
 * server and profile scope. Observers use remainingMillis to time its display and clear to drop
 * it.
 *
 * Shows a short-lived, non-focusable popup with the latest share result from ShareFeedback, then
 * clears that result once its time runs out. The collected result drives recomposition. The scope
 * key from the current context and the result's id restart the timer when either changes. The
 * result's successIcon flag picks both the popup position and which of two layouts is drawn.
 */
package com.altanex.comic.ui.components

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.cyan
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ShareFeedback {
    /**
     * Only the newest message is kept, because each post replaces the last one.
     */
    private val _result = MutableStateFlow<Result?>(null)
    val result: StateFlow<Result?> = _result.asStateFlow()

    data class Result(
        val text: String,
        val successIcon: Boolean = false,
        // Hex SHA-256 of the server base URL and the profile id, as built by scopeKey.
        val scope: String,
        val createdAt: Long = SystemClock.elapsedRealtime(),
        val id: String = UUID.randomUUID().toString(),
    )

    fun scopeKey(context: Context): String {
        val session = ServerSession.get(context)
        // The NUL separator keeps the base URL and the id apart, and a missing profile hashes with
        // an empty id.
        val identity = session.baseUrl + "\u0000" + session.profile?.optString("id").orEmpty()
        val digest = MessageDigest.getInstance("SHA-256").digest(identity.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    internal fun remainingMillis(value: Result, scope: String, now: Long = SystemClock.elapsedRealtime()): Long {
        val elapsed = now - value.createdAt
        // Returns zero for another scope, a clock behind createdAt, or 2600 ms or more elapsed;
        // e.g. created at 1000 and now 3000 gives 600.
        return if (value.scope == scope && elapsed >= 0L && elapsed < VISIBLE_MS) (VISIBLE_MS - elapsed) else 0L
    }

    fun copied(context: Context, expectedScope: String = scopeKey(context)) {
        _result.value = Result("链接复制成功，快去分享给好友吧", scope = expectedScope)
    }

    fun reportAccepted(context: Context, expectedScope: String = scopeKey(context)) {
        _result.value = Result("举报成功", successIcon = true, scope = expectedScope)
    }

    internal fun wechatCompleted(scope: String, success: Boolean, message: String) {
        _result.value = Result(message, successIcon = success, scope = scope)
    }

    fun clear(id: String? = null) {
        // With an id, it clears only if that message is still current, so a late timeout leaves a
        // newer one alone.
        if (id == null || _result.value?.id == id) _result.value = null
    }

    private const val VISIBLE_MS = 2_600L
}

@Composable
fun ShareFeedbackOverlay() {
    val context = LocalContext.current
    val currentScope = ShareFeedback.scopeKey(context)
    val result by ShareFeedback.result.collectAsState()
    // When no result is pending, the composable returns here and draws nothing.
    val activeResult = result ?: return
    // This is the display time left for this result in the current scope. A value of zero or less
    // means it is not drawn at all.
    val durationMillis = ShareFeedback.remainingMillis(activeResult, currentScope)
    // The effect is keyed on the result id and the scope, so a new result or a new scope restarts
    // the wait. The delay is skipped when no time remains, so an expired result is cleared at
    // once.
    LaunchedEffect(activeResult.id, currentScope) {
        if (durationMillis > 0) delay(durationMillis)
        ShareFeedback.clear(activeResult.id)
    }
    // This check comes after the effect is launched, so even a result that is never drawn still
    // gets cleared.
    if (durationMillis <= 0) return

    // These popup properties stop it from taking focus or closing on back press or outside taps,
    // so user input never ends it early.
    Popup(
        popupPositionProvider = if (activeResult.successIcon) ShareSuccessPosition else ShareMessagePosition,
        properties = PopupProperties(
            focusable = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        if (activeResult.successIcon) {
            // The success layout is a dark card 135 dp wide, with a cyan check badge above the
            // centred text. Its test tag lets UI tests tell it apart from the plain message.
            Column(
                modifier = Modifier
                    .width(135.dp)
                    .heightIn(min = 135.dp)
                    .background(
                        color = Color.Black.copy(alpha = 0.83f),
                        shape = RoundedCornerShape(15.dp)
                    )
                    .testTag("share-result-success"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(cyan, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The content description is null because the text below already carries the
                    // message.
                    Icon(
                        imageVector = Icons.Rounded.Check,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = Color(0xFF07172B)
                    )
                }
                Spacer(Modifier.height(22.dp))
                Text(
                    text = activeResult.text,
                    color = Color.White,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp
                )
            }
        } else {
            // The plain-message layout is a wider, 220 dp dark box holding only the padded,
            // centred text.
            Box(
                modifier = Modifier
                    .width(220.dp)
                    .heightIn(min = 55.dp)
                    .background(
                        color = Color.Black.copy(alpha = 0.87f),
                        shape = RoundedCornerShape(10.dp)
                    )
                    .padding(horizontal = 19.dp, vertical = 9.dp)
                    .testTag("share-result-message"),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = activeResult.text,
                    color = Color.White,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp
                )
            }
        }
    }
}
