/*
 * Renders one user in a server search list: tapping the avatar and nickname calls onCreator, and a
 * pill button toggles following with a PUT to the server's relations endpoint. The server URL and
 * account id are captured when the row composes, and are checked again before the request, after
 * it, and before an error is shown. A reply therefore never applies after the session logs out or
 * switches server or account. The busy and error state belong to that owner and user. The followed
 * flag comes from the author JSON, so the label flips only when the caller passes updated data
 * after onFollowing.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

import java.util.concurrent.CancellationException

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun ServerSearchUserRow(
    server: ServerSession,
    author: JSONObject,
    onCreator: (String) -> Unit,
    onFollowing: (String, Boolean) -> Unit
) {
    val origin = server.baseUrl
    // account is empty when no profile is loaded. userId uses getString, so an author without an
    // id throws JSONException during composition.
    val account = server.profile?.optString("id").orEmpty()
    val userId = author.getString("id")
    val scope = rememberCoroutineScope()
    // The keys reset busy and error when the row shows another user or the session changes, so a
    // pending state or message never carries over to a different owner.
    var busy by remember(origin, account, userId) { mutableStateOf(false) }
    var error by remember(origin, account, userId) { mutableStateOf("") }

    // True while the session is still logged in to the same server and account.
    fun ServerSession.ownerCurrent(origin: String, account: String): Boolean =
        loggedIn && origin == baseUrl && account == profile?.optString("id")

    val followed = author.optBoolean("following")
    Column {
        Row(
            Modifier.fillMaxWidth().height(70.dp)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the tappable avatar-and-name area all the width the follow button
            // leaves.
            Row(
                Modifier.weight(1f).fillMaxHeight()
                    .clickable(role = Role.Button) { onCreator(userId) },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With no avatar media id, an avatar built from the nickname is shown at the same
                // 45dp size.
                val avatar = membershipAvatarMediaId(label(author, "avatar_url"))
                if (avatar != null) {
                    ServerMediaPreview(
                        avatar, false,
                        Modifier.size(45.dp).clip(CircleShape)
                            .testTag("search-user-avatar-$userId")
                    )
                } else {
                    SocialAvatar(label(author, "nickname"), Modifier.size(45.dp))
                }
                Text(
                    label(author, "nickname").ifBlank { "未设置昵称" },
                    color = paperWhite, fontSize = 16.sp, fontWeight = FontWeight(350),
                    lineHeight = 24.sp, overflow = TextOverflow.Ellipsis, maxLines = 1
                )
            }
            // The signed-in user's own row has no follow button. With no profile, account is
            // empty, so the button shows on every row.
            if (userId != account) Box(
                Modifier.size(72.dp, 27.dp).clip(RoundedCornerShape(20.dp))
                    .border(0.5.dp, if (followed) mutedWhite else cyan, RoundedCornerShape(20.dp))
                    .testTag("search-user-follow-$userId")
                    .clickable(enabled = !busy, role = Role.Button) {
                        // This repeats the enabled check because enabled=!busy takes effect only
                        // after recomposition, so two fast taps could otherwise both launch.
                        if (!busy && server.ownerCurrent(origin, account)) {
                            busy = true
                            error = ""
                            scope.launch {
                                try {
                                    // The session may change between the tap and the coroutine
                                    // start. A failed check throws into the Exception handler
                                    // below.
                                    check(server.ownerCurrent(origin, account)) { "登录账号已改变，请重新操作" }
                                    // The body sends the opposite of the current flag: a followed
                                    // user gets enabled=false, an unfollowed one gets true.
                                    server.request(
                                        "/api/client/relations/$userId/FOLLOW", "PUT",
                                        JSONObject().put("enabled", !followed)
                                    )
                                    // This throws if the row left composition during the request,
                                    // because rememberCoroutineScope cancels then, so onFollowing
                                    // is skipped.
                                    coroutineContext.ensureActive()
                                    if (server.ownerCurrent(origin, account)) onFollowing(userId, !followed)
                                } catch (error: CancellationException) {
                                    // This catch parameter shadows the error state. Rethrowing
                                    // keeps cancellation propagating instead of showing it as a
                                    // failure.
                                    throw error
                                } catch (problem: Exception) {
                                    // Here error is the state again. It is set only while the same
                                    // owner is signed in, using fallback text when the exception
                                    // has no message.
                                    if (server.ownerCurrent(origin, account)) error =
                                        problem.message ?: "关注状态暂未确认，请重试"
                                } finally {
                                    // This runs on success, failure and cancellation, so the
                                    // button is always re-enabled.
                                    busy = false
                                }
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(if (followed) "已关注" else "关注+", color = if (followed) mutedWhite else cyan, fontSize = 13.sp, lineHeight = 19.5.sp)
            }
        }
        if (error.isNotBlank()) {
            Text(
                error, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = coral, fontSize = 12.sp, lineHeight = 18.sp
            )
        }
        // A 0.5dp divider at half alpha closes every row, whether or not an error line is shown.
        Box(Modifier.fillMaxWidth().height(.5.dp).background(inkLine.copy(alpha = 0.5f)))
    }
}
