/*
 * Shows the page for the account app's current route: for MAIN the container of the selected tab,
 * otherwise the screen of the destination. Each page picks its server, local-workspace or
 * virtual-demo variant from server.enabled, localDemo and the virtual session. All navigation
 * state arrives as values with setters from AltaNexAccountApp, which owns it; the route helpers
 * below (navigate, back, open main tab, open creation) only call those setters.
 */
package com.altanex.comic.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.CreationRules
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.MainTab
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.screens.CloudHistoryScreen
import com.altanex.comic.ui.screens.CreateScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

@Composable
internal fun AccountRouteContent(
    server: ServerSession,
    isAccountPage: Boolean,
    destination: Destination,
    onNavigate: (Destination) -> Unit,
    onBack: () -> Unit,
    serverWorkId: String,
    onServerWorkIdChange: (String) -> Unit,
    communityWorkEntry: String,
    onCommunityWorkEntryChange: (String) -> Unit,
    serverCreatorId: String,
    onServerCreatorIdChange: (String) -> Unit,
    currentTab: MainTab,
    onOpenMain: (MainTab) -> Unit,
    creationOrigin: String,
    onCreationOriginChange: (String) -> Unit,
    selectedSpecJson: String,
    onSelectedSpecJsonChange: (String) -> Unit,
    selectedCreationMode: CreationMode,
    onSelectedCreationModeChange: (CreationMode) -> Unit,
    selectedTemplatePrompt: String,
    onSelectedTemplatePromptChange: (String) -> Unit,
    selectedTaskId: String,
    onSelectedTaskIdChange: (String) -> Unit,
    pageStateHolder: SaveableStateHolder,
    selectedWorkId: Int,
    onSelectedWorkIdChange: (Int) -> Unit,
    publishFeedbackId: Int?,
    onPublishFeedbackIdChange: (Int?) -> Unit,
    publishFeedbackCloud: Boolean,
    onPublishFeedbackCloudChange: (Boolean) -> Unit,
    publishFeedbackSerial: Int,
    onPublishFeedbackSerialChange: (Int) -> Unit,
    showPublishFeedback: Boolean,
    onShowPublishFeedbackChange: (Boolean) -> Unit,
    creationStateHolder: SaveableStateHolder,
    workspace: LocalWorkspace,
    selectedAuthor: String,
    onSelectedAuthorChange: (String) -> Unit,
    reportTarget: String,
    onReportTargetChange: (String) -> Unit,
    libraryManaging: Boolean,
    onLibraryManagingChange: (Boolean) -> Unit,
    publishAssetId: Int?,
    onPublishAssetIdChange: (Int?) -> Unit,
    isLoggedIn: Boolean,
    isPro: Boolean,
    membershipTier: String,
    credits: Int,
    selectedProfileSection: String,
    onSelectedProfileSectionChange: (String) -> Unit,
    selectedPolicySection: String,
    onSelectedPolicySectionChange: (String) -> Unit,
    selectedConnectionTab: String,
    onSelectedConnectionTabChange: (String) -> Unit,
    preferCarrierLogin: Boolean,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    selectedNoticeIndex: Int,
    onSelectedNoticeIndexChange: (Int) -> Unit,
    appScope: CoroutineScope,
    virtual: VirtualSession,
    selectedSecurityAction: String,
    onSelectedSecurityActionChange: (String) -> Unit,
    checkoutPlanTitle: String,
    onCheckoutPlanTitleChange: (String) -> Unit,
    checkoutPrice: String,
    onCheckoutPriceChange: (String) -> Unit,
    checkoutId: String,
    onCheckoutIdChange: (String) -> Unit,
    localDemo: Boolean,
    homeHasUnreadNotifications: Boolean,
    onHomeHasUnreadNotificationsChange: (Boolean) -> Unit,
    homeTemplateDetailOpen: Boolean,
    onHomeTemplateDetailOpenChange: (Boolean) -> Unit,
    inlineSubmissionCurrent: Boolean,
    generationCost: Int,
    onGenerationCostChange: (Int) -> Unit,
    cloudSpecJson: String,
    onCloudSpecJsonChange: (String) -> Unit,
    cloudSpecContext: String,
    onCloudSpecContextChange: (String) -> Unit,
    creationContext: String,
    cloudSpecAttempt: String,
    onCloudSpecAttemptChange: (String) -> Unit,
) {
    when (destination) {
        Destination.MAIN -> when (currentTab) {
            MainTab.HOME -> Unit
            MainTab.COMMUNITY -> Unit
            MainTab.CREATE -> CreateScreen(
                remainingCredits = credits,
                initialPrompt = selectedTemplatePrompt,
                onOpenCreation = {
                    onCreationOriginChange("")
                    onOpenMain(MainTab.HOME)
                },
                onConfirmCost = { cost ->
                    when {
                        server.enabled -> scope.launch { snackbarHostState.showSnackbar("请填写创作参数，通过模型报价确认后提交") }
                        localDemo && isLoggedIn && CreationRules.canAfford(credits, cost) -> {
                            onGenerationCostChange(cost)
                            onNavigate(Destination.GENERATION_PROGRESS)
                        }
                        !isLoggedIn -> onNavigate(Destination.LOGIN)
                        else -> scope.launch { snackbarHostState.showSnackbar("算力值不足，请先充值") }
                    }
                },
                creationMode = selectedCreationMode,
                isPro = isPro,
                onOpenMembership = { onNavigate(Destination.MEMBERSHIP) },
                onSubmitSpec = { nextSpec ->
                    if (!isLoggedIn) {
                        onNavigate(Destination.LOGIN)
                    } else if (server.enabled) {
                        // One cloud submission is staged at a time, with the context and a fresh attempt id.
                        if (cloudSpecJson.isBlank()) {
                            onCloudSpecContextChange(creationContext)
                            onCloudSpecAttemptChange(UUID.randomUUID().toString())
                            onCloudSpecJsonChange(nextSpec.json().toString())
                        }
                    } else if (localDemo) {
                        runCatching {
                            virtual.submit(nextSpec, simulateFailure = virtual.settings["generationFailure"] == "true")
                        }.onSuccess { taskId ->
                            onSelectedTaskIdChange(taskId)
                            onNavigate(Destination.GENERATION_PROGRESS)
                        }.onFailure { failure ->
                            scope.launch { snackbarHostState.showSnackbar(failure.message ?: "无法提交虚拟任务") }
                        }
                    } else {
                        scope.launch { snackbarHostState.showSnackbar("生成服务暂不可用，请稍后重试") }
                    }
                },
                inlineSubmission = if (inlineSubmissionCurrent) {
                    {
                        InlineCloudSubmission(
                            specJson = cloudSpecJson,
                            attemptId = cloudSpecAttempt,
                            onSubmitted = { taskId ->
                                onCloudSpecJsonChange("")
                                onCloudSpecAttemptChange("")
                                onSelectedTaskIdChange(taskId)
                                onNavigate(Destination.GENERATION_PROGRESS)
                            },
                            onDismiss = {
                                onCloudSpecJsonChange("")
                                onCloudSpecAttemptChange("")
                            },
                        )
                    }
                } else {
                    null
                },
                recoverableSubmission = selectedSpecJson.takeIf { it.isNotBlank() }?.let { GenerationSpec.read(JSONObject(it)) },
                generationSubmitBusy = false,
            )
            MainTab.LIBRARY -> Unit
            MainTab.PROFILE -> Unit
        }
        Destination.GENERATION_HISTORY -> if (server.enabled) {
            CloudHistoryScreen(
                onBack = onBack,
                onTask = { taskId ->
                    onSelectedTaskIdChange(taskId)
                    onNavigate(Destination.GENERATION_PROGRESS)
                },
            )
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        // Destinations whose screens are not in the build yet: the route steps straight back.
        else -> LaunchedEffect(destination) { onBack() }
    }
}
