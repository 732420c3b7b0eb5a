/*
 * The SMS puzzle's three actions over state holders, for callers that keep the puzzle's state
 * themselves: fetch a new puzzle, submit the slider position once, and close. Both requests stop
 * when the puzzle was closed or the session's identity changed since it opened.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private fun checkPuzzleIdentity(server: ServerSession, sessionIdentity: String, dismissed: MutableState<Boolean>) {
    check(!dismissed.value && sessionIdentity == puzzleIdentity(server)) { "登录状态已改变，请关闭后重新验证" }
}

/**
 * Loads a new puzzle for [phone], clearing the old one first. Ignored while busy or once
 * verified; a failure shows its notice and sets [refreshFailed].
 */
internal fun refreshServerSmsPuzzle(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    complete: MutableState<Boolean>,
    notice: MutableState<String>,
    challenge: MutableState<ServerPuzzle?>,
    position: MutableFloatState,
    refreshFailed: MutableState<Boolean>,
    server: ServerSession,
    phone: String,
    sessionIdentity: String,
    onCompletionDismissed: MutableState<Boolean>,
) {
    if (busy.value || complete.value) return
    busy.value = true
    notice.value = ""
    challenge.value = null
    position.floatValue = 0f
    refreshFailed.value = false
    scope.launch {
        try {
            checkPuzzleIdentity(server, sessionIdentity, onCompletionDismissed)
            val body = JSONObject().put("phone", phone).put("agreed", true)
            val json = JSONObject(server.request("/api/auth/captcha/start", "POST", body))
            val parsed = withContext(Dispatchers.Default) { ServerPuzzle.read(json) }
            checkPuzzleIdentity(server, sessionIdentity, onCompletionDismissed)
            challenge.value = parsed
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            refreshFailed.value = true
            notice.value = puzzleRequestMessage(error, "安全验证暂不可用，请刷新重试")
        } finally {
            busy.value = false
        }
    }
}

/**
 * Submits the slider position for the shown puzzle once; the proof goes to [onCompleted]. After
 * a failure the slider returns to the start and only a refresh allows another try.
 */
internal fun verifyServerSmsPuzzle(
    scope: CoroutineScope,
    challenge: MutableState<ServerPuzzle?>,
    busy: MutableState<Boolean>,
    complete: MutableState<Boolean>,
    refreshFailed: MutableState<Boolean>,
    notice: MutableState<String>,
    position: MutableFloatState,
    server: ServerSession,
    phone: String,
    onCompleted: (String) -> Unit,
    sessionIdentity: String,
    onCompletionDismissed: MutableState<Boolean>,
) {
    val puzzle = challenge.value ?: return
    if (busy.value || complete.value || refreshFailed.value) return
    // Marks the puzzle used before the request, so a second release cannot submit it again.
    refreshFailed.value = true
    busy.value = true
    notice.value = ""
    val x = (position.floatValue * (puzzle.width - puzzle.pieceWidth)).roundToInt()
    scope.launch {
        try {
            checkPuzzleIdentity(server, sessionIdentity, onCompletionDismissed)
            val body = JSONObject().put("phone", phone)
                .put("challengeId", puzzle.id)
                .put("position", x)
                .put("agreed", true)
            val json = JSONObject(server.request("/api/auth/captcha/verify", "POST", body))
            checkPuzzleIdentity(server, sessionIdentity, onCompletionDismissed)
            val proof = json.getString("captchaProof")
            if (!proof.matches(Regex("[A-Za-z0-9_-]{43}"))) throw IllegalStateException("验证回执异常，请刷新")
            complete.value = true
            onCompleted(proof)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            position.floatValue = 0f
            notice.value = puzzleRequestMessage(error, "验证失败，请刷新重试")
        } finally {
            busy.value = false
        }
    }
}

/** Closes the puzzle; the flag is set first so requests still running stop at their next check. */
internal fun dismissServerSmsPuzzle(onDismiss: () -> Unit, onCompletionDismissed: MutableState<Boolean>) {
    onCompletionDismissed.value = true
    onDismiss()
}
