/*
 * Renders the profile editor for the signed-in server account as one of three views, chosen by
 * `imageEditor`: an avatar or background picture screen, a nickname or bio text field, or a
 * summary list that opens them. All editor state is remembered against an account key built from
 * the base URL, the profile id and the read-cache epoch. A `LaunchedEffect` on that key loads the
 * profile through `profileSyncAction`, which merges server text with unsaved drafts and prunes
 * picked images. Every server call goes through `action`, which runs one call at a time and
 * refuses to start once the live session no longer matches the key. A version returned by each
 * save is fed into the next save.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.media.GalleryPickerConfig
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.ProfileTextRules
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.dimWhite
import com.altanex.comic.ui.theme.inkBlack
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.inkSurface
import com.altanex.comic.ui.theme.lanhuFontFamily
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Composable entry point. When `initialSection` names a section, the editor opens straight into
 * it, and backing out of that section calls `onBack` instead of returning to the summary list.
 * `onLogin` is used by the logged-out views. `onSecurity` opens the account-and-security page from
 * the summary list's security row.
 */
@Composable
fun ServerProfileEditor(
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onSecurity: () -> Unit,
    initialSection: String = "",
) {
    val context = LocalContext.current
    // The session is fetched on every composition, and its `loggedIn`, `profile` and `baseUrl` are
    // read live. Only the key below is frozen per composition.
    val session = ServerSession.get(context)
    val coroutineScope = rememberCoroutineScope()
    // Every piece of editor state is keyed to this account key, so a different login starts fresh.
    val sessionId =
        if (session.loggedIn) "${session.baseUrl}|${session.profile!!.optString("id")}|${session.readCacheEpoch}" else ""
    // Drafts hold the user's untrimmed, unsaved text. Being saveable, they survive recreation but
    // reset when the account key changes. They start from the signed-in profile's text, which the
    // load's check reads before it writes them.
    val nicknameState = rememberSaveable(sessionId) { mutableStateOf(session.profile?.optString("nickname", "").orEmpty()) }
    var nickname by nicknameState
    val bioState = rememberSaveable(sessionId) { mutableStateOf(session.profile?.optString("bio", "").orEmpty()) }
    var bio by bioState
    // `JSONObject` cannot be put into a saved-state Bundle directly, so it is saved as its JSON
    // text and parsed back on restore.
    val privacyState = rememberSaveable(
        sessionId,
        stateSaver = Saver<JSONObject, String>(save = { it.toString() }, restore = { JSONObject(it) }),
    ) { mutableStateOf(JSONObject()) }
    var privacy by privacyState
    // The version passed to every `saveProfile` call. It starts at 0 and is replaced by the
    // `version` field of each successful save response, or kept when that field is missing.
    val loadVersionState = rememberSaveable(sessionId) { mutableIntStateOf(0) }
    var loadVersion by loadVersionState
    // Holds the account key whose load has finished. It stays empty until `profileSyncAction` sets
    // it, and the editing controls stay disabled or hidden until it equals `sessionId`.
    val loadedForState = rememberSaveable(sessionId) { mutableStateOf("") }
    var loadedFor by loadedForState
    // The last server-confirmed text. Trimmed drafts are compared against these to decide whether
    // anything is dirty. For example, a draft of "Kai " against an original of "Kai" counts as
    // unchanged.
    val originalNicknameState = rememberSaveable(sessionId) { mutableStateOf("") }
    var originalNickname by originalNicknameState
    val originalBioState = rememberSaveable(sessionId) { mutableStateOf("") }
    var originalBio by originalBioState
    val loadedCurrentAccount = sessionId.isNotBlank() && loadedFor == sessionId
    // `busy` and `message` use plain `remember`, so after a configuration change `busy` is false
    // again and any status text is gone, even if a request was in flight.
    val busyState = remember(sessionId) { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember(sessionId) { mutableStateOf("") }
    var message by messageState
    var consentChecked by rememberSaveable(sessionId) { mutableStateOf(false) }
    var avatarUri by rememberSaveable(sessionId) { mutableStateOf("") }
    var backgroundUri by rememberSaveable(sessionId) { mutableStateOf("") }
    // The open section: "头像" and "背景" show the picture screen, "昵称" and "简介" show the text field,
    // and any other value shows the summary list.
    val imageEditorState = rememberSaveable(sessionId) { mutableStateOf(initialSection) }
    var imageEditor by imageEditorState
    // Tells the gallery callback which pick to fill. Only "avatarId" selects the avatar, and every
    // other value fills the background.
    var imageTarget by rememberSaveable(sessionId) { mutableStateOf("avatarId") }
    var imageGalleryVisible by rememberSaveable(sessionId) { mutableStateOf(false) }
    var uploadedLocalImages by rememberSaveable(sessionId) { mutableStateOf("{}") }
    // Progress text reported by the upload and save helpers. It is shown on the picture save
    // button while `busy` is true and is cleared whenever a new action starts.
    val imageStageState = remember(sessionId) { mutableStateOf("") }
    var imageStage by imageStageState

    // Rebuilds the key from the live session and compares it with the one captured for this
    // composition. Logging out, a different profile id or a bumped cache epoch all make it false.
    // It uses `?.` because the profile may already be gone.
    fun isCurrentAccount(): Boolean =
        sessionId.isNotBlank() && session.loggedIn &&
            "${session.baseUrl}|${session.profile?.optString("id")}|${session.readCacheEpoch}" == sessionId

    // Runs one server step at a time, and only for the account the editor was opened with.
    fun action(block: suspend () -> Unit) {
        // A second tap while a call is running is dropped, not queued. `busy` is set
        // synchronously, before the coroutine starts, so two taps in the same frame cannot both
        // pass.
        if (busy || !isCurrentAccount()) return
        busy = true
        message = ""
        imageStage = ""
        // The scope belongs to this composition, so leaving the screen cancels the running block.
        // The `finally` clears `busy` on success, on exception and on cancellation alike.
        coroutineScope.launch {
            try {
                block()
            } finally {
                busy = false
            }
        }
    }

    // Saves the text drafts and privacy with blank image slots. On success the originals move to
    // the server's values, falling back to the trimmed drafts, so the dirty check turns false and
    // both save buttons disable.
    fun save() = action {
        val saved = saveProfile(session, nickname, bio, originalNickname, originalBio, privacy, loadVersion, "", "") {
            imageStage = it
        }
        // A null result leaves originals, version and message untouched, so the drafts stay dirty
        // and the save button stays available for a retry.
        if (saved != null) {
            originalNickname = saved.optString("nickname", nickname.trim())
            originalBio = saved.optString("bio", bio.trim())
            loadVersion = saved.optInt("version", loadVersion)
            loadedFor = sessionId
            message = "资料已保存"
        }
    }

    // Works on whichever picture section is open. It needs the account to be loaded and a local
    // pick for that section, and otherwise does nothing without touching `busy`.
    fun saveImage() {
        if (!loadedCurrentAccount) return
        val avatar = imageEditor == "头像"
        val selected = if (avatar) avatarUri else backgroundUri
        if (selected.isBlank()) return
        action {
            // A picture already uploaded for this account is reused instead of being sent again.
            val mediaId = JSONObject(uploadedLocalImages).optString(selected).ifBlank {
                uploadProfileLocalImage(context, session, selected) { imageStage = it }
            }
            // A blank id means no media id was obtained, so the profile is not saved and the local
            // pick is kept for another attempt.
            if (mediaId.isBlank()) return@action
            // The mapping is recorded before the profile save, so if that save fails, the next
            // attempt reuses the id instead of uploading again.
            uploadedLocalImages = JSONObject(uploadedLocalImages).put(selected, mediaId).toString()
            // The current text drafts and privacy travel with the image field, named "avatarId" or
            // "backgroundId", and its new media id.
            val saved = saveProfile(
                session,
                nickname,
                bio,
                originalNickname,
                originalBio,
                privacy,
                loadVersion,
                if (avatar) "avatarId" else "backgroundId",
                mediaId,
            ) { imageStage = it }
            if (saved != null) {
                loadVersion = saved.optInt("version", loadVersion)
                loadedFor = sessionId
                // Clearing the pick makes the preview fall back to the profile's remote URL, and
                // the save button disables until a new picture is chosen.
                if (avatar) avatarUri = "" else backgroundUri = ""
                message = (if (avatar) "头像" else "背景") + "已保存"
            }
        }
    }

    // Runs whenever the account key changes. It returns early when logged out or when this key is
    // already loaded, for example after recreation restored `loadedFor`, so no second fetch is
    // made.
    LaunchedEffect(sessionId) {
        if (!session.loggedIn || loadedCurrentAccount) return@LaunchedEffect
        // If the state still records a load for another key, the picks, consent flag, gallery and
        // open section are reset before reloading.
        if (loadedFor.isNotBlank() && loadedFor != sessionId) {
            avatarUri = ""
            backgroundUri = ""
            consentChecked = false
            imageGalleryVisible = false
            imageEditor = initialSection
        }
        // Because this goes through `action`, no load starts here if a call is already in flight
        // or the session no longer matches. The reload buttons further down start it again in that
        // case.
        action {
            // Getters and setters are passed instead of values, so the sync reads the drafts after
            // the network call returns and keeps any text typed while loading.
            profileSyncAction(
                session = session,
                expectedAccountId = sessionId,
                nicknameState = { nickname },
                onNickname = { nickname = it },
                bioState = { bio },
                onBio = { bio = it },
                originalNicknameState = { originalNickname },
                onOriginalNickname = { originalNickname = it },
                originalBioState = { originalBio },
                onOriginalBio = { originalBio = it },
                onPrivacy = { privacy = it },
                onVersionChange = { loadVersion = it },
                onLoadedFor = { loadedFor = it },
                localImages = { JSONObject(uploadedLocalImages) },
                onLocalImages = { uploadedLocalImages = it.toString() },
                currentAvatarUri = { avatarUri },
                onAvatar = { avatarUri = it },
                currentBackgroundUri = { backgroundUri },
                onBackground = { backgroundUri = it },
                onMessage = { message = it },
            )
        }
    }

    // The gallery replaces the whole editor, and the `return` keeps the rest from composing. It
    // only opens once this account has loaded.
    if (imageGalleryVisible && loadedCurrentAccount) {
        GalleryPickerScreen(
            config = GalleryPickerConfig(
                maxTotal = 1,
                allowVideos = false,
            ),
            onClose = { imageGalleryVisible = false },
            onPicked = {
                if (isCurrentAccount()) {
                    // With `maxCount` 1, only the first selection is used. An empty list leaves
                    // the picks alone, and the gallery closes in every case.
                    it.firstOrNull()?.let { selection ->
                        if (imageTarget == "avatarId") avatarUri = selection.uri.toString()
                        else backgroundUri = selection.uri.toString()
                        message = ""
                        imageStage = ""
                    }
                }
                imageGalleryVisible = false
            },
        )
        return
    }

    // The picture screen, shared by avatar and background. The `return` at its end keeps the text
    // and summary views from also composing.
    if (imageEditor == "头像" || imageEditor == "背景") {
        val avatar = imageEditor == "头像"
        val title = if (avatar) "头像" else "背景"
        val selected = if (avatar) avatarUri else backgroundUri
        val remoteUrl = session.profile?.optString(if (avatar) "avatar_url" else "background_url").orEmpty()
        // True when the local pick already has a server media id. It is used only to offer the
        // discard button below.
        val currentUploaded = selected.isNotBlank() && JSONObject(uploadedLocalImages).optString(selected).isNotBlank()
        Column(
            Modifier
                .fillMaxSize()
                .testTag("profile-image-screen"),
            verticalArrangement = Arrangement.Top,
        ) {
            Box(Modifier.padding(vertical = 7.dp)) {
                // If this section was reached from the summary list, back returns to the list. If
                // it is the section the editor was opened with, back leaves the whole editor. For
                // example, with `initialSection` "头像", back calls `onBack`.
                DetailTopBar("更换$title", { if (imageEditor != initialSection) imageEditor = "" else onBack() })
            }
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // The avatar preview is a circle 44% of the available width, for example 158.4dp
                // on a 360dp-wide area. Both shapes are lifted by 14% of the available height
                // above center.
                val previewSize = maxWidth * 0.44f
                val shape = if (avatar) CircleShape else RectangleShape
                Box(
                    (if (avatar) Modifier.size(previewSize) else Modifier.fillMaxWidth().height(220.dp))
                        .align(Alignment.Center)
                        .offset(y = -(maxHeight * 0.14f))
                        .clip(shape)
                        .background(inkSurface)
                        .testTag("profile-image-preview")
                        .clickable(enabled = loadedCurrentAccount && !busy) {
                            imageTarget = if (avatar) "avatarId" else "backgroundId"
                            imageGalleryVisible = true
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Preview priority: the local pick first, then a server media path, where the
                    // last path segment is the id ("/api/client/media/abc" gives "abc"), then the
                    // default avatar or a placeholder. Remote URLs in any other form are not
                    // previewed.
                    when {
                        selected.isNotBlank() -> AssetPreview(LocalAsset(-1, selected, title), Modifier.fillMaxSize())
                        remoteUrl.startsWith("/api/client/media/") -> ServerMediaPreview(remoteUrl.substringAfterLast('/'), false, Modifier.fillMaxSize())
                        avatar -> DefaultProfileAvatar(Modifier.fillMaxSize())
                        else -> Text("尚未设置背景", color = mutedWhite, fontSize = 13.sp)
                    }
                }
                Column(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Any message ending with the saved suffix, such as "头像已保存", is shown in cyan,
                    // and all other messages in coral.
                    if (message.isNotBlank()) Text(
                        message,
                        modifier = Modifier.testTag("profile-image-message"),
                        color = if (message.endsWith("已保存")) cyan else coral,
                        fontSize = 12.sp,
                    )
                    // Offered only when this account has not finished loading and nothing is
                    // running. It reruns the same sync as the launch effect.
                    if (!loadedCurrentAccount && !busy && session.loggedIn) {
                        TextButton(
                            onClick = {
                                action {
                                    profileSyncAction(
                                        session = session,
                                        expectedAccountId = sessionId,
                                        nicknameState = { nickname },
                                        onNickname = { nickname = it },
                                        bioState = { bio },
                                        onBio = { bio = it },
                                        originalNicknameState = { originalNickname },
                                        onOriginalNickname = { originalNickname = it },
                                        originalBioState = { originalBio },
                                        onOriginalBio = { originalBio = it },
                                        onPrivacy = { privacy = it },
                                        onVersionChange = { loadVersion = it },
                                        onLoadedFor = { loadedFor = it },
                                        localImages = { JSONObject(uploadedLocalImages) },
                                        onLocalImages = { uploadedLocalImages = it.toString() },
                                        currentAvatarUri = { avatarUri },
                                        onAvatar = { avatarUri = it },
                                        currentBackgroundUri = { backgroundUri },
                                        onBackground = { backgroundUri = it },
                                        onMessage = { message = it },
                                    )
                                }
                            },
                        ) { Text("重新载入", color = paperWhite) }
                    }
                    // Offered after a message appears while the current pick is already uploaded.
                    // It reruns the sync, which keeps an uploaded pick and its media id while
                    // reloading the text, version and privacy.
                    if (loadedCurrentAccount && !busy && currentUploaded && message.isNotBlank()) {
                        TextButton(
                            onClick = {
                                action {
                                    profileSyncAction(
                                        session = session,
                                        expectedAccountId = sessionId,
                                        nicknameState = { nickname },
                                        onNickname = { nickname = it },
                                        bioState = { bio },
                                        onBio = { bio = it },
                                        originalNicknameState = { originalNickname },
                                        onOriginalNickname = { originalNickname = it },
                                        originalBioState = { originalBio },
                                        onOriginalBio = { originalBio = it },
                                        onPrivacy = { privacy = it },
                                        onVersionChange = { loadVersion = it },
                                        onLoadedFor = { loadedFor = it },
                                        localImages = { JSONObject(uploadedLocalImages) },
                                        onLocalImages = { uploadedLocalImages = it.toString() },
                                        currentAvatarUri = { avatarUri },
                                        onAvatar = { avatarUri = it },
                                        currentBackgroundUri = { backgroundUri },
                                        onBackground = { backgroundUri = it },
                                        onMessage = { message = it },
                                    )
                                }
                            },
                        ) { Text("放弃当前更改", color = paperWhite) }
                    }
                    if (!session.loggedIn) ProActionButton("登录后更换$title", onLogin)
                    if (selected.isNotBlank()) Text("保存将上传所选图片并进行内容安全审核", color = dimWhite, fontSize = 10.sp)
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(inkBlack)
                    .padding(horizontal = 30.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(13.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Saving needs a loaded account, no running call and a local pick for this
                // section. The same condition drives the label colour.
                val canSave = loadedCurrentAccount && !busy && selected.isNotBlank()
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color(0xFF1D1D20))
                        .border(0.5.dp, inkLine, RoundedCornerShape(24.dp))
                        .testTag("profile-image-save")
                        .clickable(enabled = canSave, onClick = ::saveImage),
                    contentAlignment = Alignment.Center,
                ) {
                    // While busy, the label shows the helper's progress text, or a loading text if
                    // no stage has been reported yet.
                    Text(
                        if (busy) imageStage.ifBlank { "正在载入…" } else "保存",
                        color = if (canSave) paperWhite else dimWhite,
                        fontSize = 14.sp,
                    )
                }
                // Points the gallery at this section's pick slot before opening it. It is disabled
                // until the account has loaded.
                ProActionButton(
                    text = "更换",
                    onClick = {
                        imageTarget = if (avatar) "avatarId" else "backgroundId"
                        imageGalleryVisible = true
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp)
                        .testTag("profile-image-change"),
                    enabled = loadedCurrentAccount && !busy && session.loggedIn,
                )
            }
        }
        return
    }

    // Only nickname and bio reach this view, and only while logged in. A logged-out user whose
    // section is set to one of these falls through to the summary list's login prompt.
    val inputEditor = imageEditor.takeIf { session.loggedIn && (it == "昵称" || it == "简介") }
    if (inputEditor != null) {
        val longBio = inputEditor == "简介"
        val rawValue = if (longBio) bio else nickname
        // Limits are 15 for the bio and 20 for the nickname, as counted by
        // `ProfileTextRules.length`, which the counter also displays.
        val limit = if (longBio) ProfileTextRules.BIO_LIMIT else ProfileTextRules.NICKNAME_LIMIT
        // The keyboard counts as visible when the IME inset has a nonzero bottom in pixels. This
        // feeds the bottom spacer at the end of this view.
        val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        // `AccountEditorLayout` supplies `contentVisible`, which is used only to size the bottom
        // spacer.
        AccountEditorLayout { contentVisible ->
            Box(Modifier.padding(vertical = 7.dp)) {
                DetailTopBar(
                    if (longBio) "个人简介" else "修改昵称",
                    { if (imageEditor != initialSection) imageEditor = "" else onBack() },
                )
            }
            if (loadedCurrentAccount) {
                // The bio uses a fixed 229dp box. The nickname box is one 21sp line converted to
                // dp plus 40dp, with a 60dp minimum. At the default font scale that is 21dp + 40dp
                // = 61dp.
                val fieldHeight = if (longBio) 229.dp else maxOf(60.dp, with(LocalDensity.current) { 21.sp.toDp() } + 40.dp)
                Column(
                    Modifier
                        .fillMaxWidth()
                        .height(fieldHeight)
                        .background(Color(0xFF151521))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Row(
                        Modifier.weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Edits that `ProfileTextRules.acceptsEdit` rejects are simply dropped, so
                        // the field keeps showing `rawValue` and the text can never go over the
                        // limit through typing or pasting.
                        BasicTextField(
                            value = rawValue,
                            onValueChange = {
                                if (ProfileTextRules.acceptsEdit(rawValue, it, limit)) {
                                    if (longBio) bio = it else nickname = it
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .padding(if (longBio) 0.dp else 8.dp)
                                .testTag(if (longBio) "server-profile-bio" else "server-profile-nickname"),
                            enabled = !busy,
                            singleLine = !longBio,
                            textStyle = TextStyle(color = paperWhite, fontSize = 14.sp, fontFamily = lanhuFontFamily, lineHeight = 21.sp),
                            cursorBrush = SolidColor(cyan),
                            decorationBox = { innerTextField ->
                                Box {
                                    // The hint is drawn under the inner field only when the draft
                                    // is exactly empty. A draft of spaces hides it.
                                    if (rawValue.isEmpty()) {
                                        Text(if (longBio) "填写个人简介" else "填写昵称", color = dimWhite, fontSize = 14.sp)
                                    }
                                    innerTextField()
                                }
                            },
                        )
                        if (!longBio) Text(
                            "${ProfileTextRules.length(rawValue)}/$limit",
                            modifier = Modifier.padding(top = 8.dp),
                            color = mutedWhite,
                            fontSize = 14.sp,
                            lineHeight = 21.sp,
                        )
                    }
                    if (longBio) Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (rawValue.isNotEmpty()) {
                            // The clear button appears only for a non-empty bio and is disabled
                            // while a call runs. Clearing changes only the draft.
                            ProfileClearTextButton(!busy) { bio = "" }
                        }
                        Spacer(Modifier.weight(1f))
                        Text(
                            "${ProfileTextRules.length(rawValue)}/$limit",
                            color = mutedWhite,
                            fontSize = 14.sp,
                            lineHeight = 21.sp,
                        )
                    }
                }
            }
            // Unlike the picture screen, only the exact profile-saved text is shown in cyan here.
            if (message.isNotBlank()) Text(
                message,
                modifier = Modifier.padding(12.dp),
                color = if (message == "资料已保存") cyan else coral,
                fontSize = 12.sp,
            )
            // Appears only when the message contains this phrase. It reruns the full sync so the
            // originals, privacy and loaded key are refreshed before another save.
            if (message.contains("记录已变化")) TextButton(enabled = !busy, onClick = {
                action {
                    profileSyncAction(
                        session = session,
                        expectedAccountId = sessionId,
                        nicknameState = { nickname },
                        onNickname = { nickname = it },
                        bioState = { bio },
                        onBio = { bio = it },
                        originalNicknameState = { originalNickname },
                        onOriginalNickname = { originalNickname = it },
                        originalBioState = { originalBio },
                        onOriginalBio = { originalBio = it },
                        onPrivacy = { privacy = it },
                        onVersionChange = { loadVersion = it },
                        onLoadedFor = { loadedFor = it },
                        localImages = { JSONObject(uploadedLocalImages) },
                        onLocalImages = { uploadedLocalImages = it.toString() },
                        currentAvatarUri = { avatarUri },
                        onAvatar = { avatarUri = it },
                        currentBackgroundUri = { backgroundUri },
                        onBackground = { backgroundUri = it },
                        onMessage = { message = it },
                    )
                }
            }) { Text("重试安全重载") }
            Spacer(Modifier.weight(1f))
            Text(
                "保存即将资料提交内容安全审核",
                Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
                color = dimWhite,
                fontSize = 10.sp,
            )
            Box(Modifier.padding(horizontal = 17.5.dp)) {
                // Enabled only for a loaded account with no running call, a trimmed change in
                // either field, and approval from `ProfileTextRules.canSave`. Tapping marks
                // consent and then saves both fields together.
                ProActionButton(
                    text = if (busy) "正在保存…" else "保存",
                    onClick = {
                        consentChecked = true
                        save()
                    },
                    modifier = Modifier
                        .heightIn(min = 39.dp)
                        .testTag("profile-text-save"),
                    enabled = loadedCurrentAccount && !busy &&
                        (nickname.trim() != originalNickname || bio.trim() != originalBio) &&
                        ProfileTextRules.canSave(nickname, bio, originalNickname, originalBio),
                )
            }
            // The spacer is 114dp when neither the keyboard nor the layout's content flag is
            // showing, and 10dp otherwise.
            Spacer(Modifier.height(if (!imeVisible && !contentVisible) 114.dp else 10.dp))
        }
        return
    }

    // The privacy section: the public/private choice and the remix switch, each saved through
    // updatePrivacy with the whole profile.
    if (imageEditor == "隐私设置" && session.loggedIn) {
        LazyColumn(Modifier.fillMaxSize().testTag("server-profile-privacy"), contentPadding = PaddingValues(bottom = 24.dp)) {
            item { Box(Modifier.padding(vertical = 7.dp)) { DetailTopBar("隐私设置", { if (imageEditor != initialSection) imageEditor = "" else onBack() }) } }
            if (!loadedCurrentAccount) return@LazyColumn
            item { ProfilePublicItem(privacyState, busyState, messageState, coroutineScope, session, sessionId, imageStageState, nicknameState, bioState, loadVersionState, originalNicknameState, originalBioState, loadedForState) }
            item { ProfilePrivateItem(privacyState, busyState, messageState, coroutineScope, session, sessionId, imageStageState, nicknameState, bioState, loadVersionState, originalNicknameState, originalBioState, loadedForState) }
            item { ProfileSettingRow("允许他人创作同款", null) { ProfileRemixRow(busyState, privacyState, messageState, coroutineScope, session, sessionId, imageStageState, nicknameState, bioState, loadVersionState, originalNicknameState, originalBioState, loadedForState) } }
            if (message.isNotBlank()) item { StatePanel(message) }
            item(content = PrivacyOptionsNotice)
        }
        return
    }

    // The summary list. `imePadding` keeps its bottom above the keyboard.
    LazyColumn(
        Modifier
            .fillMaxSize()
            .imePadding(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // When logged out, the list holds only the login prompt, and returning from the builder
        // adds nothing more.
        if (!session.loggedIn) {
            item {
                AccountEmptyState(
                    symbol = "◇",
                    title = "登录后编辑资料",
                    detail = "头像、背景与个人简介会跟随本人 server 账号保存；登录后只显示这次登录对应的数据。",
                    actionText = "登录",
                    onAction = onLogin,
                )
            }
            return@LazyColumn
        }

        item {
            // A spinner filling the viewport is shown until the load for this account key
            // finishes. All rows and the save button stay hidden until then.
            if (!loadedCurrentAccount) {
                Box(
                    Modifier
                        .fillParentMaxSize()
                        .padding(18.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = cyan, strokeWidth = 2.dp, modifier = Modifier.height(28.dp))
                }
                return@item
            }

            Column(Modifier.fillMaxWidth()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                        .padding(horizontal = 18.dp)
                        .clip(RoundedCornerShape(28.dp))
                        .background(inkSurface)
                        .testTag("server-profile-nickname-row")
                        .clickable(enabled = !busy) { imageEditor = "昵称" },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("昵称", color = mutedWhite, fontSize = 13.sp, modifier = Modifier.width(72.dp))
                    Text(
                        nickname,
                        modifier = Modifier.weight(1f, fill = false),
                        color = paperWhite,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text("›", color = mutedWhite, fontSize = 15.sp)
                }
                Spacer(Modifier.height(10.dp))
                AccountMetaCard {
                    // The avatar row previews the local pick first, then a server media path, then
                    // the default avatar. Tapping it opens the picture screen for the avatar.
                    AccountMetaRow(
                        label = "头像",
                        center = {
                            Text(
                                text = "头像",
                                color = mutedWhite,
                                fontSize = 13.sp,
                            )
                        },
                        value = if (avatarUri.isNotBlank()) "已选择本地图片" else if (session.profile?.optString("avatar_url").isNullOrBlank()) "未设置" else "",
                        avatar = {
                            val remote = session.profile?.optString("avatar_url").orEmpty()
                            if (avatarUri.isNotBlank()) AssetPreview(LocalAsset(-1, avatarUri, "头像"), Modifier.fillMaxSize())
                            else if (remote.startsWith("/api/client/media/")) ServerMediaPreview(
                                remote.substringAfterLast('/'),
                                false,
                                Modifier.fillMaxSize(),
                            ) else DefaultProfileAvatar(Modifier.fillMaxSize())
                        },
                        onClick = {
                            imageEditor = "头像"
                        },
                        modifier = Modifier.height(72.dp),
                    )
                    AccountMetaDivider(paddingStart = 18.dp)
                    val remoteBackground = session.profile?.optString("background_url").orEmpty()
                    // The background row checks the server media path first on the merged value
                    // (the local pick, or else the remote URL). Only a non-blank value that is not
                    // a media path goes to `AssetPreview`.
                    AccountMetaRow(
                        label = "背景",
                        value = if (backgroundUri.isNotBlank()) "已选择本地图片" else if (remoteBackground.isBlank()) "未设置" else "",
                        avatar = {
                            val preview = backgroundUri.ifBlank { remoteBackground }
                            if (preview.startsWith("/api/client/media/")) ServerMediaPreview(
                                preview.substringAfterLast('/'),
                                false,
                                Modifier.fillMaxSize(),
                            ) else if (preview.isNotBlank()) {
                                AssetPreview(
                                    LocalAsset(-1, preview, "背景"),
                                    Modifier.fillMaxSize(),
                                )
                            } else Text(
                                "无",
                                Modifier.align(Alignment.Center),
                                color = mutedWhite,
                                fontSize = 11.sp,
                            )
                        },
                        onClick = {
                            imageEditor = "背景"
                        },
                        modifier = Modifier.height(72.dp),
                    )
                }
                PrivacyRowItem(imageEditorState).Content(this@item)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                        .padding(horizontal = 18.dp)
                        .clip(RoundedCornerShape(28.dp))
                        .background(inkSurface)
                        .testTag("server-profile-bio-row")
                        .clickable(enabled = !busy) { imageEditor = "简介" },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("个人简介", color = mutedWhite, fontSize = 13.sp, modifier = Modifier.width(72.dp))
                    Text(
                        bio,
                        modifier = Modifier.weight(1f, fill = false),
                        color = paperWhite,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text("›", color = mutedWhite, fontSize = 15.sp)
                }
                if (message.isNotBlank()) {
                    Text(
                        text = message,
                        modifier = Modifier.padding(12.dp),
                        color = if (message == "资料已保存") cyan else coral,
                        fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.height(24.dp))
                // The comparison uses trimmed drafts, so padding whitespace alone does not make
                // the form dirty.
                val dirty = nickname.trim() != originalNickname || bio.trim() != originalBio
                Text(
                    text = "保存即将资料提交内容安全审核",
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
                    color = dimWhite,
                    fontSize = 10.sp,
                )
                // Unlike the field screen's button, this one does not check
                // `loadedCurrentAccount`, because this column only composes after the load. The
                // label shows the saving text only while busy with dirty drafts.
                ProActionButton(
                    text = if (busy && dirty) "保存中..." else "保存",
                    onClick = {
                        consentChecked = true
                        save()
                    },
                    modifier = Modifier.heightIn(min = 39.dp),
                    enabled = !busy && dirty && ProfileTextRules.canSave(
                        nickname,
                        bio,
                        originalNickname,
                        originalBio,
                    ),
                )
            }
        }
        // The account-and-security page opens from its own row.
        item { SecurityRowItem(onSecurity).Content(this) }
    }
}

/**
 * Fetches the profile and then rebuilds the account key from `session.profile` as it stands after
 * the call. Nothing is written unless that key still equals `expectedAccountId`. It decides
 * whether the text can be trusted by checking the fetched result and the cached profile, writes
 * drafts, originals and privacy through the callbacks, marks the key loaded, and finally prunes
 * picture picks.
 */
private suspend fun profileSyncAction(
    session: ServerSession,
    expectedAccountId: String,
    nicknameState: () -> String,
    onNickname: (String) -> Unit,
    bioState: () -> String,
    onBio: (String) -> Unit,
    originalNicknameState: () -> String,
    onOriginalNickname: (String) -> Unit,
    originalBioState: () -> String,
    onOriginalBio: (String) -> Unit,
    onPrivacy: (JSONObject) -> Unit,
    onVersionChange: (Int) -> Unit,
    onLoadedFor: (String) -> Unit,
    localImages: () -> JSONObject,
    onLocalImages: (JSONObject) -> Unit,
    currentAvatarUri: () -> String,
    onAvatar: (String) -> Unit,
    currentBackgroundUri: () -> String,
    onBackground: (String) -> Unit,
    onMessage: (String) -> Unit,
) {
    val result = ServerApi.profile(session)
    val latest = session.profile ?: JSONObject()
    val latestId = "${session.baseUrl}|${latest.optString("id")}|${session.readCacheEpoch}"
    // A response that arrives after the user switched accounts is dropped.
    if (latestId == expectedAccountId) {
        val nicknameDraft = nicknameState()
        val bioDraft = bioState()
        val savedNicknameBeforeLoad = originalNicknameState()
        val savedBioBeforeLoad = originalBioState()
        // Identity is confirmed only when the fetched result and the cached profile both carry the
        // same positive numeric id. A missing result or a non-numeric id gives no confirmation.
        val verifiedResultId = result?.accountScopedId()
        val latestServerId = latest.accountScopedId()
        val accountIdentityConfirmed = !verifiedResultId.isNullOrBlank() && verifiedResultId == latestServerId
        // Fresh text is accepted for a confirmed identity when there are no drafts to protect, or
        // when the result carries non-null nickname and bio values.
        val textLoaded = accountIdentityConfirmed &&
            (nicknameDraft.isBlank() && bioDraft.isBlank() || result.hasValue("nickname") && result.hasValue("bio"))
        // Cached text is trusted when the cache has both fields, any value in the result matches
        // the cache, and the originals already equal the cached values. This means nothing changed
        // on the server since the last load.
        val hasCachedText = latest.has("nickname") && latest.has("bio") &&
            (!result.hasValue("nickname") || result?.optString("nickname", "") == latest.optString("nickname", "")) &&
            (!result.hasValue("bio") || result?.optString("bio", "") == latest.optString("bio", "")) &&
            savedNicknameBeforeLoad == latest.optString("nickname", "") &&
            savedBioBeforeLoad == latest.optString("bio", "")
        // Non-blank drafts win over server text, and blank drafts take the cached value. For
        // example, a draft nickname "Kai" with a blank bio, against a cache of "Ray" and "hi",
        // gives nickname "Kai" and bio "hi", with originals "Ray" and "hi". The form is then
        // dirty.
        if (textLoaded || hasCachedText) {
            onNickname(if (nicknameDraft.isBlank()) latest.optString("nickname", "") else nicknameDraft)
            onBio(if (bioDraft.isBlank()) latest.optString("bio", "") else bioDraft)
            onOriginalNickname(latest.optString("nickname", ""))
            onOriginalBio(latest.optString("bio", ""))
        }
        // With a confirmed identity, privacy comes from the fetched result. If the result has no
        // privacy object, an empty one is used and a message is posted. Without confirmation, the
        // cached profile's object is used, or an empty one.
        onPrivacy(if (accountIdentityConfirmed) result!!.optJSONObject("privacy_defaults") ?: JSONObject().also { onMessage("服务端暂不读取隐私默认设置") } else latest.optJSONObject("privacy_defaults") ?: JSONObject())
        result?.let { loaded ->
            loaded.optString("comic_reading_mode", loaded.optString("reading_mode", ""))
                .takeIf { it in listOf("paged", "scroll") }
                ?.let { onVersionChange(loaded.optInt("version", 1)) }
        }
        // The key is marked loaded even when the text checks fail, so the editor opens, with the
        // originals left as they were.
        onLoadedFor(latestId)
        if (!textLoaded && !hasCachedText) onMessage("资料读取或校验失败")

        // Local picks that never finished uploading are dropped; uploaded ones keep their server id.
        val previousAvatar = currentAvatarUri()
        val previousBg = currentBackgroundUri()
        val staleImages = localImages()
        // A pick counts as uploaded only when the map holds a non-blank media id for exactly that
        // URI.
        val hasUploadedAvatar = previousAvatar.isNotBlank() && staleImages.optString(previousAvatar).isNotBlank()
        val hasUploadedBackground = previousBg.isNotBlank() && staleImages.optString(previousBg).isNotBlank()
        if (previousAvatar.isNotBlank() && !hasUploadedAvatar) onAvatar("")
        if (previousBg.isNotBlank() && !hasUploadedBackground) onBackground("")
        // The map is rebuilt with at most the current avatar and background picks. For example,
        // {"a": "m1", "old": "m2"} with the avatar pick "a" becomes {"a": "m1"}.
        onLocalImages(
            JSONObject().also { out ->
                if (hasUploadedAvatar) {
                    out.put(previousAvatar, staleImages.optString(previousAvatar))
                }
                if (hasUploadedBackground) {
                    out.put(previousBg, staleImages.optString(previousBg))
                }
            },
        )
    }
}

/**
 * Returns the id as text only when it is a JSON number greater than zero. Fractions are truncated,
 * so 7.9 gives "7". A string id such as "7", zero, negative numbers or a missing key all give
 * null.
 */
private fun JSONObject.accountScopedId(): String? {
    if (!has("id")) return null
    val id = get("id")
    if (id !is Number) return null
    return id.toLong().takeIf { it > 0L }?.toString()
}

/**
 * False for a null object, a missing key or an explicit JSON null, so callers can pass a possibly
 * null result directly.
 */
private fun JSONObject?.hasValue(name: String): Boolean = this?.let { has(name) && !isNull(name) } == true
