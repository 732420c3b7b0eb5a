/*
 * Renders the privacy switch for the allow_derivative flag and saves each toggle to the server.
 * The switch reads the shared privacy JSON and changes it before the request, so it flips at once.
 * If the request fails, the switch rolls back and shows an error message. The busy state disables
 * the switch until the request finishes, so only one save runs at a time.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.json.JSONObject

private class ServerProfileDerivativeSwitchItem constructor(
        private val busy: MutableState<Boolean>,
        private val privacy: MutableState<JSONObject>,
        private val message: MutableState<String?>,
        private val scope: CoroutineScope,
        private val server: ServerSession,
        private val accountKey: String?,
        private val imageStage: MutableState<String?>,
        private val nickname: MutableState<String>,
        private val bio: MutableState<String>,
        private val version: MutableIntState,
        private val originalNickname: MutableState<String>,
        private val originalBio: MutableState<String>,
        private val loadedAccount: MutableState<String>
    ) {
            @Composable
            fun invoke(itemScope: LazyItemScope) {
              ProfileSettingRow("允许他人创作同款", onClick = null) {
                  // optBoolean yields false when the key is absent, so a missing flag shows as
                  // off. The handler copies the JSON through toString before putting the new
                  // value. That keeps oldValue untouched for rollback and gives privacy a new
                  // instance to observe.
                  Switch(
                        checked = privacy.value.optBoolean("allow_derivative"),
                        enabled = !busy.value,
                        onCheckedChange = { value ->
                            val oldValue = privacy.value
                            privacy.value = JSONObject(oldValue.toString()).put("allow_derivative", value)
                            busy.value = true
                            message.value = null
                            scope.launch {
                                // runCatching turns any exception thrown by the request into a
                                // failure, so the rollback branch runs rather than the exception
                                // leaving the coroutine.
                                runCatching {
                                    // The payload carries only the toggled key, not the whole
                                    // privacy object.
                                    patchClientResource(
                                        server = server,
                                        resource = "profile-privacy",
                                        payload = buildJsonObject {
                                            put("allow_derivative", value)
                                        }
                                    )
                                }
                                    .onSuccess {
                                        // This writes the confirmed value into the current object,
                                        // which already holds it from the optimistic copy.
                                        privacy.value = privacy.value.put("allow_derivative", value)
                                    }
                                    .onFailure { error ->
                                        privacy.value = oldValue
                                        // The switch returns to its earlier position from
                                        // oldValue, and the error text goes to message for
                                        // display.
                                        message.value = error.message
                                    }
                                // This runs after either branch, so the switch is enabled again
                                // whether the save succeeded or failed.
                                busy.value = false
                            }
                        }
                    )
              }
            }
        }
