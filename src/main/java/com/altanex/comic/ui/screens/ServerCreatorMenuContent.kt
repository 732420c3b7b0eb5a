/*
 * Renders the creator page's overflow menu as a composable object whose screen state all arrives
 * as caller-owned Compose state holders, so clicks here only write those holders and hand work
 * off. Reading busy and user inside invoke subscribes the menu to them, so rows enable or disable
 * as they change. The first row either bumps the refresh counter or raises the block confirmation.
 * The second row, shown only when own is true, opens share settings pre-filled from sharing and
 * then loads them through serverCreatorAction.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Overflow menu on the creator page: refresh or block, plus share settings for the own profile.
internal class ServerCreatorMenuContent(
    private val menu: MutableState<Boolean>,
    private val own: Boolean,
    private val refresh: MutableIntState,
    private val confirmBlock: MutableState<Boolean>,
    private val manageShare: MutableState<Boolean>,
    private val confirmPublic: MutableState<Boolean>,
    private val shareNotice: MutableState<String>,
    private val allowReshare: MutableState<Boolean>,
    private val sharing: MutableState<JSONObject?>,
    private val publicLikes: MutableState<Boolean>,
    private val busy: State<Boolean>,
    private val readCache: ServerReadCache,
    private val actionPending: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val scope: CoroutineScope,
    private val readKey: String,
    private val user: MutableState<JSONObject?>,
    private val likes: MutableState<List<JSONObject>>,
    private val shareSheet: MutableState<Boolean>,
    private val pendingChannel: MutableState<String>,
    private val worksPager: ServerPagedRows,
    private val server: ServerSession,
    private val id: String
) : @Composable () -> Unit {
    /**
     * Implementing the composable function type lets an instance be passed wherever a composable
     * lambda is expected, with the constructor carrying the state that a lambda would otherwise
     * capture.
     */
    @Composable
    override fun invoke() {
        // Clipping before the background keeps the dark fill inside the rounded corners, and the
        // border reuses the same 10dp shape so the outline matches.
        Column(
            modifier = Modifier.width(135.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFF141420)).border(0.5.dp, MutedWhite.copy(alpha = 0.65f), RoundedCornerShape(10.dp)),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // Both rows require no action in flight and a loaded user; while busy is true or user
            // is null, clicks do nothing.
            val canRunSelf = !busy.value && user.value != null
            Box(
                Modifier
                    .fillMaxWidth().height(45.dp).testTag("server-creator-menu")
                    .clickable(enabled = canRunSelf) { menu.value = false; if (own) { refresh.intValue = refresh.intValue + 1 } else { confirmBlock.value = true } },
                contentAlignment = Alignment.Center,
            ) { Text(if (own) "\u5237\u65b0" else "\u62c9\u9ed1\u8be5\u7528\u6237", color = PaperWhite, fontSize = 14.sp, lineHeight = 21.sp) }
            // This row uses the same condition as canRunSelf, written out again rather than
            // reusing the value.
            if (own) Box(
                Modifier
                    .fillMaxWidth().height(45.dp)
                    .clickable(
                        enabled = !busy.value && user.value != null,
                    ) {
                        // The menu is dismissed before the share dialog is raised, so both never
                        // show together.
                        menu.value = false
                        manageShare.value = true
                        // The pending public confirmation and the notice text are cleared so
                        // nothing from an earlier visit to the dialog carries over.
                        confirmPublic.value = false
                        shareNotice.value = ""
                        // optBoolean returns false for a missing key, so a sharing object of {}
                        // leaves both toggles off.
                        allowReshare.value = sharing.value?.optBoolean("allowProfileReshare") == true
                        publicLikes.value = sharing.value?.optBoolean("publicLikes") == true
                        // This runs after the toggles are seeded, so the allowReshare and
                        // publicLikes holders passed to loadCreatorSharing already hold the
                        // stored values.
                        serverCreatorAction(scope, busy, readCache, actionPending, error, readKey, worksPager, user, likes, sharing, shareSheet, manageShare, pendingChannel, shareNotice) { loadCreatorSharing(server, id, manageShare, readCache, sharing, allowReshare, publicLikes) }
                    },
                contentAlignment = Alignment.Center,
            ) { Text("\u4e3b\u9875\u5206\u4eab\u8bbe\u7f6e", color = PaperWhite, fontSize = 14.sp, lineHeight = 21.sp) }
        }
    }
}
