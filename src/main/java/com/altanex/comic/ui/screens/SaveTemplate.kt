/*
 * Saves a finished generation task as a template from a coroutine, with Compose state holders
 * carrying the saving flag, saved flag, user message and deleted-template title. The small
 * read/set helpers give plain access to those holders. A request key is registered in the pending
 * store before the POST and marked complete only after the server returns an id. The account is
 * checked against a captured key on both sides of the network call.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.PendingTemplateStore
import com.altanex.comic.data.ServerHttpException
import com.altanex.comic.data.ServerSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun readStatusText(state: MutableState<String>): String = state.value

private fun readDeletedTemplateTitle(state: MutableState<String>): String = state.value

private fun setDeletedTemplateTitle(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readTemplate(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun readCounter(state: MutableIntState): Int = state.intValue

private fun readAction(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTemplateSaved(state: MutableState<Boolean>): Boolean = state.value

private fun setTemplateSaved(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun ServerSession.checkAccount(expectedKey: String) {
  // The key joins baseUrl, profile id and readCacheEpoch with "|", for example "base|42|3". A
  // logout or any change to one part makes check throw IllegalStateException, which aborts the
  // save.
  check(loggedIn && "$baseUrl|${profile?.optString("id").orEmpty()}|$readCacheEpoch" == expectedKey) { "登录账号已改变，请重新操作" }
}

// 保存前登记请求键，服务器回执确认后再标记完成。
internal fun saveTemplate(
    session: ServerSession,
    scope: CoroutineScope,
    template: MutableState<JSONObject?>,
    saving: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    message: MutableState<String>,
    store: PendingTemplateStore,
    taskId: String,
    preferenceKey: String,
    deletedTitle: MutableState<String?>,
) {
  val item = readTemplate(template) ?: return
  // This blocks a second tap while a save is running and any save after success.
  if (isBusy(saving) || readTemplateSaved(saved)) return
  val prompt = item.optString("prompt")
  // The title is the first 30 characters of the prompt. A blank prompt gets the default title
  // instead.
  val title = prompt.take(30).ifBlank { "创作模板" }
  val baseUrl = session.baseUrl
  // These are captured before launch so the store entries are keyed to the account shown at tap
  // time.
  val profileId = session.profile?.optString("id").orEmpty()
  setBusy(saving, value = true)
  setMessage(message, "")
  scope.launch {
    try {
      session.checkAccount(preferenceKey)
      val requestKey = store.retain(baseUrl, profileId, taskId, title)
      val request = JSONObject().put("taskId", taskId).put("title", title).put("requestKey", requestKey)
      val response = session.request("/api/client/templates", "POST", request)
      val body = JSONObject(response)
      // Rechecking after the response means a switch made mid-request is not marked complete under
      // the new account.
      session.checkAccount(preferenceKey)
      val createdId = body.optString("id")
      // When the id is blank, the retained entry stays incomplete.
      check(createdId.isNotBlank()) { "模板回执未确认，请重试原保存请求" }
      store.complete(baseUrl, profileId, taskId, title, requestKey)
      setTemplateSaved(saved, value = true)
      setMessage(message, "已保存到我的模板")
    } catch (error: CancellationException) {
      // Cancellation is rethrown so the coroutine really stops, and finally still clears the busy
      // flag.
      throw error
    } catch (error: Exception) {
      setMessage(message, error.message ?: "模板保存结果未确认，请重试")
      // The title is recorded only when a 409 also carries the deleted marker in its message.
      if (error is ServerHttpException && error.status == 409 && readMessage(message).contains("已删除")) {
        setDeletedTemplateTitle(deletedTitle, title)
      }
    } finally {
      setBusy(saving, value = false)
    }
  }
}
