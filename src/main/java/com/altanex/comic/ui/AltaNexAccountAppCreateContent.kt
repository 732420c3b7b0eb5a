/*
 * Builds the body of the create tab as a composable object. On each composition it reads the
 * selected prompt, mode and spec state, and turns the saved spec into a recoverable submission. It
 * then wires `CreateScreen`'s callbacks to one of four outcomes: a cloud submission, a local
 * virtual task, the login page or a snackbar message. A cloud submission is staged in the
 * `cloudSpec*` states by `onSubmitSpec`. When `inlineSubmissionCurrent` is true,
 * `InlineCloudSubmission` renders it, and on success it clears that staging and routes to
 * generation progress.
 */
package com.altanex.comic.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.CreationRules
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.MainTab
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.screens.CreateScreen
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.UUID

/**
 * The plain values (`credits`, `isLoggedIn`, `isPro`, `localDemo`, `creationContext`,
 * `inlineSubmissionCurrent`) are fixed when the object is built, so changes to them take a new
 * instance, while the `MutableState` fields are read live.
 */
private class AltaNexAccountAppCreateContent(
    private val inlineSubmissionCurrent: Boolean,
    private val credits: Int,
    private val creationOrigin: MutableState<String>,
    private val currentTab: MutableState<MainTab>,
    private val destination: MutableState<Destination>,
    private val serverWorkId: MutableState<String>,
    private val serverCreatorId: MutableState<String>,
    private val communityWorkEntry: MutableState<String>,
    private val backStack: MutableState<List<String>>,
    private val server: ServerSession,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val localDemo: Boolean,
    private val isLoggedIn: Boolean,
    private val generationCost: MutableIntState,
    private val isPro: Boolean,
    private val cloudSpecJson: MutableState<String>,
    private val cloudSpecContext: MutableState<String>,
    private val creationContext: String,
    private val cloudSpecAttempt: MutableState<String>,
    private val thisBox: BoxScope,
    private val virtual: VirtualSession,
    private val selectedTaskId: MutableState<String>,
    private val selectedTemplatePrompt: MutableState<String>,
    private val selectedCreationMode: MutableState<CreationMode>,
    private val selectedSpecJson: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        val prompt by selectedTemplatePrompt
        val mode by selectedCreationMode
        val specJson by selectedSpecJson
        // A blank spec string yields null, so no recoverable submission is shown. Any other text
        // is parsed with `JSONObject`, which throws `JSONException` on malformed input during
        // composition.
        val spec = specJson.takeIf { it.isNotBlank() }?.let { GenerationSpec.read(JSONObject(it)) }
        // When the flag is false, `CreateScreen` gets null and shows no inline cloud slot.
        val inlineSubmission: (@Composable () -> Unit)? = if (inlineSubmissionCurrent) {
            {
                // Clearing both staging values on submit makes `cloudSpecJson` blank again, which
                // lets the guard in `onSubmitSpec` accept the next spec.
                InlineCloudSubmission(
                    specJson = cloudSpecJson.value,
                    attemptId = cloudSpecAttempt.value,
                    onSubmitted = { taskId ->
                        cloudSpecJson.value = ""
                        cloudSpecAttempt.value = ""
                        selectedTaskId.value = taskId
                        altaNexAccountAppNavigate(destination, backStack, serverWorkId, serverCreatorId, communityWorkEntry, Destination.GENERATION_PROGRESS)
                    },
                )
            }
        } else {
            null
        }
        CreateScreen(
            remainingCredits = credits,
            initialPrompt = prompt,
            onOpenCreation = remember(
                creationOrigin,
                currentTab,
                destination,
                serverWorkId,
                serverCreatorId,
                communityWorkEntry,
                backStack,
            ) {
                {
                    // Receives all the navigation holders it needs to record where creation was
                    // opened from and to move there.
                    altaNexAccountAppOpenCreationOrigin(
                        creationOrigin,
                        currentTab,
                        destination,
                        serverWorkId,
                        serverCreatorId,
                        communityWorkEntry,
                        backStack,
                    )
                }
            },
            onConfirmCost = { cost ->
                when {
                    // Checked first, so with the server enabled the cost confirmation never
                    // charges or navigates; it only shows a hint.
                    server.enabled -> {
                        altaNexAccountAppShowMessage(scope, snackbarHostState, "请填写创作参数，通过模型报价确认后提交")
                    }

                    // This branch is reached only when the server is off. It stores the confirmed
                    // cost for the progress screen to use and then navigates.
                    localDemo && isLoggedIn && CreationRules.canAfford(credits, cost) -> {
                        generationCost.intValue = cost
                        altaNexAccountAppNavigate(destination, backStack, serverWorkId, serverCreatorId, communityWorkEntry, Destination.GENERATION_PROGRESS)
                    }

                    // A logged-out user goes to login whatever their credits. Logged-in users
                    // reaching the else branch either cannot afford the cost or have demo mode
                    // off, and both cases get the insufficient-credit message.
                    !isLoggedIn -> altaNexAccountAppNavigate(destination, backStack, serverWorkId, serverCreatorId, communityWorkEntry, Destination.LOGIN)
                    else -> altaNexAccountAppShowMessage(scope, snackbarHostState, "算力值不足，请先充值")
                }
            },
            creationMode = mode,
            isPro = isPro,
            onOpenMembership = {
                altaNexAccountAppNavigate(destination, backStack, serverWorkId, serverCreatorId, communityWorkEntry, Destination.MEMBERSHIP)
            },
            onSubmitSpec = { nextSpec ->
                if (!isLoggedIn) {
                    // Login is checked before any mode, so a logged-out user never stages or
                    // submits a spec.
                    altaNexAccountAppNavigate(destination, backStack, serverWorkId, serverCreatorId, communityWorkEntry, Destination.LOGIN)
                } else if (server.enabled) {
                    // Only one cloud submission is prepared at a time.
                    if (cloudSpecJson.value.isBlank()) {
                        // Captures the current creation context and a fresh random attempt id with
                        // the serialized spec, so the inline submitter sees one consistent
                        // attempt.
                        cloudSpecContext.value = creationContext
                        cloudSpecAttempt.value = UUID.randomUUID().toString()
                        cloudSpecJson.value = nextSpec.json().toString()
                    }
                } else if (localDemo) {
                    // An exception thrown by `virtual.submit` becomes a snackbar. A null message
                    // falls back to a fixed text, and the user stays on this screen.
                    runCatching {
                        // Failure is simulated only when the setting is exactly the string "true";
                        // a missing key or any other value submits normally.
                        virtual.submit(nextSpec, simulateFailure = virtual.settings["generationFailure"] == "true")
                    }.onSuccess { taskId ->
                        selectedTaskId.value = taskId
                        altaNexAccountAppNavigate(destination, backStack, serverWorkId, serverCreatorId, communityWorkEntry, Destination.GENERATION_PROGRESS)
                    }.onFailure { failure ->
                        altaNexAccountAppShowMessage(scope, snackbarHostState, failure.message ?: "无法提交虚拟任务")
                    }
                } else {
                    // Reached when logged in with neither the server nor local demo enabled.
                    altaNexAccountAppShowMessage(scope, snackbarHostState, "生成服务暂不可用，请稍后重试")
                }
            },
            inlineSubmission = inlineSubmission,
            recoverableSubmission = spec,
            generationSubmitBusy = false,
        )
    }
}
