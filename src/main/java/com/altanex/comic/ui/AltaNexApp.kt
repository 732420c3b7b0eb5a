/*
 * Root composable that chooses one of three screens. While a saved server session is being
 * restored it shows a progress or retry panel; when no account is linked it shows sign-in;
 * otherwise it shows the account app, keyed by the current account. Three LaunchedEffects run
 * beside this choice: inbox sync, capability prefetch and session restore. Each reruns only when
 * one of its keys changes. The restore effect and the retry panel share two pieces of remembered
 * state: the failure text and a retry counter.
 */
package com.altanex.comic.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.DeveloperAccess
import com.altanex.comic.data.ServerSession
import com.altanex.comic.data.SharedWorkLink
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.notifications.InboxNotifications
import com.altanex.comic.ui.screens.rememberServerResumeRevision
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import java.util.concurrent.CancellationException

@Composable
fun AltaNexApp(
    sharedWork: SharedWorkLink? = null,
    carrierEntry: Boolean = true,
    openInbox: Boolean = false,
    onNotificationsClosed: () -> Unit = {},
    onLink: (SharedWorkLink) -> Unit = {}
) {
    // 会话对象在所有分支之前取得，三条路径都要用到。
    val context = LocalContext.current
    // Keyed on context, so the same session objects are reused across recompositions and looked up
    // again only if the context changes.
    val serverSession = remember(context) { ServerSession.get(context) }
    val virtualSession = remember(context) { VirtualSession.get(context) }
    // This value is a key of both the inbox-sync effect and the restore effect, so a change in it
    // reruns both of them.
    val serverResumeRevision = rememberServerResumeRevision()
    // 点"重试"时自增，触发再次恢复会话。
    var serverRestoreRevision by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val snackbarState = remember { SnackbarHostState() }

    // 以(地址, 账号)为 key，账号变化或回到前台时把站内消息同步到系统通知。
    LaunchedEffect(serverSession.baseUrl, serverSession.profile?.optString("id"), serverResumeRevision) {
        InboxNotifications.sync(context)
    }

    // 已保存会话但尚未登录时，在地址或开关变化后预取服务器能力；失败静默忽略。
    LaunchedEffect(serverSession.baseUrl, serverSession.enabled) {
        if (serverSession.enabled && serverSession.hasSavedSession && !serverSession.loggedIn) {
            try {
                serverSession.capabilities(refresh = true)
            } catch (error: CancellationException) {
                throw error
            } catch (ignored: Exception) {
                // 预取失败不影响启动链路。
            }
        }
    }

    // 地址变化、回到前台或点重试时恢复已保存的会话；失败时记下提示，供下面的重试面板显示。
    var restoreFailure by remember(serverSession.baseUrl) { mutableStateOf("") }
    LaunchedEffect(serverSession.baseUrl, serverResumeRevision, serverRestoreRevision) {
        if (serverSession.enabled && serverSession.hasSavedSession) {
            // Clears the old failure first, so a retry shows the spinner again rather than the
            // stale message.
            restoreFailure = ""
            try {
                serverSession.restoreSession()
            } catch (error: CancellationException) {
                throw error
            } catch (ignored: Exception) {
                restoreFailure = "暂时无法连接，登录信息已保留。联网后可重试。"
            }
        }
    }

    // 有已保存会话但尚未登录：显示恢复中界面，恢复失败时给出重试。
    if (serverSession.enabled && !serverSession.loggedIn && serverSession.hasSavedSession) {
        Box(
            modifier = Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            PremiumAuroraBackground()
            Column(
                modifier = Modifier
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .widthIn(max = 640.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The message appears only after restoringSession turns false. While a restore is
                // still running, the spinner wins even if an earlier failure text is still set.
                if (restoreFailure.isNotBlank() && !serverSession.restoringSession) {
                    Text(restoreFailure, color = mutedWhite, fontSize = 14.sp)
                    // Incrementing the counter changes a key of the restore effect above, which
                    // cancels any running launch and starts a new one.
                    TextButton(onClick = { serverRestoreRevision++ }) { Text("重试恢复") }
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = cyan
                    )
                    Text("正在恢复登录…", color = mutedWhite, fontSize = 14.sp)
                }
            }
        }
        // Returns early so that neither sign-in nor the account app is composed while a saved
        // session is pending.
        return
    }

    // In offline mode both flags must hold. For example, with DeveloperAccess.enabled false, a
    // logged-in virtual session still leads to sign-in.
    val accountLinked = if (serverSession.enabled) {
        serverSession.loggedIn
    } else {
        DeveloperAccess.enabled && virtualSession.loggedIn
    }

    if (!accountLinked) {
        // 服务器地址变化时重建登录页。
        key(serverSession.baseUrl) {
            AltaNexSignIn(
                snackbarState,
                carrierEntry
            ) {
                signIn(scope, snackbarState, serverSession)
            }
        }
        return
    }

    // 账号切换时借 key 换掉整棵账号界面树，让绑账号的状态随之重置。
    val accountKey = if (serverSession.enabled) {
        "${serverSession.baseUrl}|${serverSession.profile?.optString("id") ?: ""}"
    } else {
        "offline"
    }
    // When the server is enabled, the key joins the address and the profile id. For example,
    // address a and id 7 give "a|7", and a missing profile gives "a|". Offline mode always uses
    // one constant key, so offline state is never reset by this key.
    key(accountKey) {
        // The pending link and its consumed callback are passed through unchanged, leaving the
        // account app to decide when to report the link as handled.
        AltaNexAccountApp(
            appScope = scope,
            snackbarHostState = snackbarState,
            sharedWork = sharedWork,
            preferCarrierLogin = carrierEntry,
            openInbox = openInbox,
            onInboxOpened = onNotificationsClosed,
            onSharedWorkHandled = onLink
        )
    }
}
