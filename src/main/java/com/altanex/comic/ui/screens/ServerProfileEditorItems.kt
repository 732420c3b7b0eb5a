/*
 * Builds the profile editor as lazy-list items and runs its saves against a ServerSession. The
 * items read and write shared MutableState holders (section, nickname, bio, privacy, version,
 * image references, message), and user input hands work to action together with busy, message and
 * imageStage. Every save calls checkAccount, sends the held version, and passes the server result
 * to applyProfile along with those same holders. The section value picks what is shown: the
 * privacy section and the nickname/bio sections get their own controls, and any other value, blank
 * included, shows the overview rows.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.AlternateEmail
import androidx.compose.material.icons.rounded.Gesture
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Profile editor routines: privacy updates, profile image upload and moderation,
// and the items of the editor's lazy list.
internal fun updatePrivacy(
  privacy: MutableState<JSONObject>, session: ServerSession, accountKey: String, nickname: MutableState<String>, bio: MutableState<String>,
  version: MutableIntState, originalNickname: MutableState<String>, originalBio: MutableState<String>, loadedAccount: MutableState<String>,
  scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, imageStage: MutableState<String>,
  key: String, value: Boolean,
) {
  // Round-trips through toString so that put changes a copy and not the JSONObject held in
  // privacy. Only the toggled key differs: turning showBookshelf off sends showBookshelf=false,
  // and every other key keeps its held value.
  val updated = JSONObject(readPrivacy(privacy).toString()).put(key, value)
  // The switches are built with enabled = !busy.value, so they cannot fire again while this work
  // holds busy.
  action(scope, busy, message, session, accountKey, imageStage) {
    checkAccount(session, accountKey)
    // The whole profile goes out with the switch, so unsaved bio edits are saved too. Text is
    // trimmed first, so a bio of "  hi " is sent as "hi".
    val request = JSONObject().put("nickname", readNickname(nickname).trim()).put("bio", readBio(bio).trim()).put("privacy", updated).put("version", readVersion(version))
    val result = session.saveProfile(request)
    applyProfile(accountKey, session, nickname, bio, originalNickname, originalBio, privacy, version, loadedAccount, result)
  }
}

/**
 * Returns at once unless confirmed is true and the pending reference for the current mode is
 * non-blank.
 */
private fun saveImage(
  confirmed: Boolean, section: MutableState<String>, avatar: MutableState<String>, background: MutableState<String>, version: MutableIntState, session: ServerSession, accountKey: String,
  uploadedImages: MutableState<String>, context: Context, imageStage: MutableState<String>,
  nickname: MutableState<String>, bio: MutableState<String>, originalNickname: MutableState<String>, originalBio: MutableState<String>, privacy: MutableState<JSONObject>, loadedAccount: MutableState<String>,
  message: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>,
) {
  // Only a section equal to "头像" selects avatar mode. Any other section, "背景" included, saves the
  // background reference.
  val avatarMode = readSection(section) == "头像"
  val reference = if (avatarMode) readAvatar(avatar) else readBackground(background)
  if (!confirmed || reference.isBlank()) return
  // The version is read before the coroutine starts. saveProfileImages therefore gets the value
  // from the moment of the click, even if state changes during upload or moderation.
  val expected = readVersion(version)
  action(scope, busy, message, session, accountKey, imageStage) {
    checkAccount(session, accountKey)
    // uploadedImages holds a JSON object string that maps each reference to its asset id. It is
    // parsed fresh on every save.
    val uploaded = JSONObject(readUploadedImages(uploadedImages))
    // Reuse the asset id of an image that was already uploaded; upload it otherwise.
    val assetId = uploaded.optString(reference).ifBlank {
      setImageStage(imageStage, "正在上传图片…")
      // The new id is stored and written back before moderation and saving. If a later step fails,
      // a retry finds it at the optString lookup and skips the upload.
      session.uploadReference(context, reference).also { newAssetId -> checkAccount(session, accountKey); uploaded.put(reference, newAssetId); setUploadedImages(uploadedImages, uploaded.toString()) }
    }
    setImageStage(imageStage, "正在核对图片审核…")
    // The moderation wait comes before the save request, and the account is checked again once it
    // returns.
    session.awaitMediaModeration(assetId)
    checkAccount(session, accountKey)
    setImageStage(imageStage, "正在保存${if (avatarMode) "头像" else "背景"}…")
    // Only one field is sent, avatarId or backgroundId, depending on the mode.
    val imageRequest = JSONObject().put(if (avatarMode) "avatarId" else "backgroundId", assetId)
    val result = session.saveProfileImages(imageRequest, expected)
    applyProfile(accountKey, session, nickname, bio, originalNickname, originalBio, privacy, version, loadedAccount, result)
    // These run only after applyProfile returns. The cache entry and the pending reference are
    // cleared, so the same image is not saved twice. If an earlier step throws, both are kept.
    uploaded.remove(reference); setUploadedImages(uploadedImages, uploaded.toString()); if (avatarMode) setAvatar(avatar, "") else setBackground(background, ""); setMessage(message, if (avatarMode) "头像已保存" else "背景已保存")
  }
}

// Going back leaves an opened section first; from the section the editor was opened with, it leaves the editor.
private fun backFromSection(initialSection: String, onBack: () -> Unit, section: MutableState<String>) {
  // Example: opened with initialSection "隐私设置", back from that section calls onBack. Opened with
  // "" and now in "昵称", back sets the section to "" and shows the overview again.
  if (readSection(section) != initialSection) setSection(section, "") else onBack()
}

private fun LazyListScope.profileEditorItems(
  session: ServerSession, editable: Boolean, section: MutableState<String>, initialSection: String, onBack: () -> Unit,
  busy: MutableState<Boolean>, message: MutableState<String>, scope: CoroutineScope, accountKey: String,
  imageStage: MutableState<String>, nickname: MutableState<String>, bio: MutableState<String>,
  originalNickname: MutableState<String>, originalBio: MutableState<String>, privacy: MutableState<JSONObject>,
  version: MutableIntState, loadedAccount: MutableState<String>, avatar: MutableState<String>,
  background: MutableState<String>, uploadedImages: MutableState<String>, onOpenLogin: () -> Unit,
  onLogout: () -> Unit, imageDraft: MutableState<String>,
) {
  // The header title falls back to "编辑资料" when no section is open. The left action closes the
  // section by setting it to "".
  item { SelfBackHeader(title = readSection(section).ifBlank { "编辑资料" }, backLabel = "返回", compact = false, onBack = { backFromSection(initialSection, onBack, section) }, actionBar = false, actionLeftLabel = "取消", actionRightLabel = "保存修改", actionEnabled = !busy.value, actionBusyLeft = false, actionBusyRight = busy.value, onLeftAction = { setSection(section, "") }, onRightAction = {}) }
  // This panel and the message items below are added even when editing is off. The return that
  // follows only hides the editing controls.
  if (!session.loggedIn) item { ProfilePanel(title = "登录后保存", action = "登录", onAction = onOpenLogin) { ProfileText("创作者资料和设置需要登录账号。") } }
  if (message.value.isNotBlank()) item { StatePanel(message.value) }
  // Offered when the message contains "记录已变化". It clears the message, then calls loadProfile with
  // an empty completion callback. It is disabled while busy.
  if (message.value.contains("记录已变化")) item { TextButton(onClick = { setMessage(message, ""); loadProfile(session, accountKey, nickname, bio, originalNickname, originalBio, privacy, version, loadedAccount) { } }, enabled = !busy.value, modifier = Modifier.padding(horizontal = 12.dp)) { Text("重新加载资料") } }
  if (!editable || !session.loggedIn) return
  when (readSection(section)) {
    "隐私设置" -> {
      // optBoolean defaults to true, so a privacy object that lacks the key shows the switch on.
      item { SettingSwitchRow(label = "显示阅读记录", value = readPrivacy(privacy).optBoolean("showReadingHistory", true), enabled = !busy.value, onValueChange = { updatePrivacy(privacy, session, accountKey, nickname, bio, version, originalNickname, originalBio, loadedAccount, scope, busy, message, imageStage, "showReadingHistory", it) }) }
      item { SettingSwitchRow(label = "显示书架内容", value = readPrivacy(privacy).optBoolean("showBookshelf", true), enabled = !busy.value, onValueChange = { updatePrivacy(privacy, session, accountKey, nickname, bio, version, originalNickname, originalBio, loadedAccount, scope, busy, message, imageStage, "showBookshelf", it) }) }
      item { SettingSwitchRow(label = "保留阅读记录", value = readPrivacy(privacy).optBoolean("keepReadingHistory", true), enabled = !busy.value, onValueChange = { updatePrivacy(privacy, session, accountKey, nickname, bio, version, originalNickname, originalBio, loadedAccount, scope, busy, message, imageStage, "keepReadingHistory", it) }) }
    }
    "昵称", "简介" -> item { ProfileText("昵称固定为 “${readNickname(nickname).ifBlank { "我是******" }}”，不可修改。", emphasized = true); OutlinedTextField(value = readBio(bio), onValueChange = { bio.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, readOnly = readSection(section) != "简介", label = { Text("个人简介") }, minLines = 4) }
    else -> {
      item { SelfTextRow(label = "头像", value = "", leadingIcon = Icons.Rounded.AccountCircle, value2 = "点按更换", enabled = session.loggedIn, showArrow = session.loggedIn, onClick = { setSection(section, "头像") }) }
      item { SelfTextRow(label = "昵称", value = "", leadingIcon = Icons.Rounded.PersonOutline, value2 = readNickname(nickname).ifBlank { "我是******" }, enabled = true, showArrow = true, onClick = { setSection(section, "昵称") }) }
      item { SelfTextRow(label = "签名", value = "", leadingIcon = Icons.Rounded.Gesture, value2 = readBio(bio).ifBlank { "添加签名" }, enabled = true, showArrow = true, onClick = { setSection(section, "简介") }) }
      // Disabled and without an arrow. It only shows session.uid, or "未登录" when that is blank.
      item { SelfTextRow(label = "用户名", value = "UID", leadingIcon = Icons.Rounded.AlternateEmail, value2 = session.uid.ifBlank { "未登录" }, enabled = false, showArrow = false, onClick = {}) }
      item { SelfTextRow(label = "隐私设置", value = "", leadingIcon = Icons.Rounded.Lock, value2 = "公开记录与保留", enabled = session.loggedIn, showArrow = session.loggedIn, onClick = { setSection(section, "隐私设置") }) }
      item { SelfTextRow(label = "背景", value = "", leadingIcon = null, value2 = "点按更换", enabled = true, showArrow = true, onClick = { setSection(section, "背景") }) }
      item { SelfActionRow(label = "退出登录", value = "", leadingIcon = Icons.Rounded.Logout, enabled = true, showArrow = false, onClick = onLogout) }
    }
  }
  // The image-ID field and save button appear for every open section except privacy, including the
  // nickname, bio, avatar and background sections.
  if (readSection(section).isNotBlank() && readSection(section) != "隐私设置") {
    item { ProfileField("图片 ID（如已取得）", imageDraft.value, enabled = !busy.value) { imageDraft.value = it } }
    item {
      Button(onClick = {
        action(scope, busy, message, session, accountKey, imageStage) {
          checkAccount(session, accountKey)
          // Unlike updatePrivacy, this sends the held privacy object unchanged, together with the
          // trimmed nickname and bio and the current version.
          val request = JSONObject().put("nickname", readNickname(nickname).trim()).put("bio", readBio(bio).trim()).put("privacy", readPrivacy(privacy)).put("version", readVersion(version))
          val result = session.saveProfile(request)
          applyProfile(accountKey, session, nickname, bio, originalNickname, originalBio, privacy, version, loadedAccount, result)
          // The draft is cleared only after applyProfile returns. If the save fails, the typed
          // value stays.
          imageDraft.value = ""
        }
      }, enabled = !busy.value, modifier = Modifier.fillMaxWidth().padding(12.dp)) { Text("保存修改") }
    }
  }
}
