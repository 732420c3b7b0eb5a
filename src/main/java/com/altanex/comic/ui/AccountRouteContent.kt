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
import com.altanex.comic.model.MembershipCatalog
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.screens.CloudHistoryScreen
import com.altanex.comic.ui.screens.CloudProgressScreen
import com.altanex.comic.ui.screens.CommentsScreen
import com.altanex.comic.ui.screens.CheckoutScreen
import com.altanex.comic.ui.screens.CreditRechargeScreen
import com.altanex.comic.ui.screens.CreateScreen
import com.altanex.comic.ui.screens.CreatorProfileScreen
import com.altanex.comic.ui.screens.HomeScreen
import com.altanex.comic.ui.screens.LibraryScreen
import com.altanex.comic.ui.screens.MembershipScreen
import com.altanex.comic.ui.screens.PoliciesScreen
import com.altanex.comic.ui.screens.PublishScreen
import com.altanex.comic.ui.screens.ServerWorkScreen
import com.altanex.comic.ui.screens.SettingsScreen
import com.altanex.comic.ui.screens.ShareScreen
import com.altanex.comic.ui.screens.WorkDetailScreen
import com.altanex.comic.ui.screens.ProfileScreen
import com.altanex.comic.ui.screens.ProfileWorkFeed
import com.altanex.comic.ui.screens.CommunityScreen
import com.altanex.comic.ui.screens.ServerCommunityScreen
import com.altanex.comic.ui.screens.ServerCommunityWorkPager
import com.altanex.comic.ui.screens.ServerCreatorScreen
import com.altanex.comic.ui.screens.ServerPaymentsScreen
import com.altanex.comic.ui.screens.ServerRecordsScreen
import com.altanex.comic.ui.screens.ServerCatalogScreen
import com.altanex.comic.ui.screens.ServerTemplatesScreen
import com.altanex.comic.ui.screens.ServerSearchScreen
import com.altanex.comic.ui.screens.VirtualCreditScreen
import com.altanex.comic.ui.screens.VirtualGenerationScreen
import com.altanex.comic.ui.screens.VirtualHistoryScreen
import com.altanex.comic.ui.screens.VirtualNotificationsScreen
import com.altanex.comic.ui.screens.ReceivedLikesScreen
import com.altanex.comic.ui.screens.ServerConnectionsScreen
import com.altanex.comic.ui.screens.FeedbackScreen
import com.altanex.comic.ui.screens.HelpCenterScreen
import com.altanex.comic.ui.screens.LanguageSettingsScreen
import com.altanex.comic.ui.screens.QualitySettingsScreen
import com.altanex.comic.ui.screens.ReportComplaintScreen
import com.altanex.comic.ui.screens.ServerFeedbackScreen
import com.altanex.comic.ui.screens.ServerPrivacyRequestsScreen
import com.altanex.comic.ui.screens.ServerProfileEditor
import com.altanex.comic.ui.screens.ServerSecurityScreen
import com.altanex.comic.ui.screens.ServerTicketsScreen
import com.altanex.comic.ui.screens.TemplateGalleryScreen
import com.altanex.comic.ui.screens.FavoritesScreen
import com.altanex.comic.ui.screens.WorkManageScreen
import com.altanex.comic.ui.screens.TaskCenterScreen
import com.altanex.comic.ui.screens.WorkParametersScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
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
    // Opens a server post in the swipe pager; the entry keeps the feed tab and list path as a JSON pair.
    val openFeedWork = { target: Destination, workId: String, tab: String, listPath: String ->
        onNavigate(target)
        onServerWorkIdChange(workId)
        onCommunityWorkEntryChange(JSONArray().put(tab).put(listPath).toString())
    }
    val openCreator = { creatorId: String ->
        onNavigate(Destination.SERVER_CREATOR)
        onServerCreatorIdChange(creatorId)
    }
    val openLogin = { onNavigate(Destination.LOGIN) }
    // Openers of a page for a new item drop its slot's saved state first, as openFeedWork
    // (AppNavigationActions.kt) does: the slot would otherwise hand back the last item's
    // rememberSaveable values. A spec handed to the create tab starts over its typed draft.
    val freshCreation = { pageStateHolder.removeState("main:${MainTab.CREATE.name}") }
    // A new publish (no asset) opens the one "publish:new" slot on a fresh form.
    val openNewPublish = {
        onPublishAssetIdChange(null)
        pageStateHolder.removeState("publish:new")
        onNavigate(Destination.PUBLISH)
    }
    // Opens the policies page at one of its sections ("user", "privacy" or a section title).
    val openPolicy = { section: String ->
        onSelectedPolicySectionChange(section)
        onNavigate(Destination.POLICIES)
    }
    when (destination) {
        Destination.MAIN -> when (currentTab) {
            MainTab.HOME -> HomeScreen(
                credits = credits,
                hasUnreadNotifications = homeHasUnreadNotifications,
                onOpenCredits = { onNavigate(Destination.CREDIT_DETAILS) },
                onOpenNotifications = { onNavigate(Destination.NOTIFICATIONS) },
                onSearch = { onNavigate(Destination.SEARCH) },
                onOpenCreate = { mode ->
                    onSelectedCreationModeChange(mode)
                    onOpenMain(MainTab.CREATE)
                },
                onOpenTemplates = { onNavigate(Destination.TEMPLATES) },
                onOpenCatalog = { onNavigate(Destination.SERVER_CATALOG) },
                onOpenCommunity = { onOpenMain(MainTab.COMMUNITY) },
                onOpenWork = { workId ->
                    onSelectedWorkIdChange(workId)
                    onNavigate(Destination.WORK_DETAIL)
                },
                onOpenServerWork = { workId -> openFeedWork(Destination.HOME_WORK, workId, "热门", "/api/client/posts?type=ALL") },
            )
            MainTab.COMMUNITY -> if (server.enabled) {
                ServerCommunityScreen(
                    onOpenCommunityWork = { workId, tab, listPath -> openFeedWork(Destination.COMMUNITY_WORK, workId, tab, listPath) },
                    onSearch = { onNavigate(Destination.SEARCH) },
                )
            } else {
                // The workspace's published works; a work's actions open its local pages.
                val openLocal = { target: Destination -> { workId: Int -> onSelectedWorkIdChange(workId); onNavigate(target) } }
                CommunityScreen(
                    onOpenWork = openLocal(Destination.WORK_DETAIL),
                    onSearch = { onNavigate(Destination.SEARCH) },
                    onRecreate = openLocal(Destination.WORK_PARAMETERS),
                    onComment = openLocal(Destination.COMMENTS),
                    onAuthor = { author ->
                        onSelectedAuthorChange(author)
                        onNavigate(Destination.CREATOR_PROFILE)
                    },
                    onShare = openLocal(Destination.SHARE),
                    onReport = { workId ->
                        onReportTargetChange("作品:$workId")
                        onNavigate(Destination.REPORT)
                    },
                    onToast = { message -> scope.launch { snackbarHostState.showSnackbar(message) } },
                )
            }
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
            MainTab.LIBRARY -> LibraryScreen(
                onOpenWork = { workId ->
                    onSelectedWorkIdChange(workId)
                    onNavigate(Destination.WORK_DETAIL)
                },
                onCreate = { onOpenMain(MainTab.CREATE) },
                onManageWork = { workId ->
                    onSelectedWorkIdChange(workId)
                    // Every work's management page shares the WORK_MANAGE slot.
                    pageStateHolder.removeState(Destination.WORK_MANAGE.name)
                    onNavigate(Destination.WORK_MANAGE)
                },
                onToggle = onLibraryManagingChange,
                onQueryChange = { taskId ->
                    onSelectedTaskIdChange(taskId)
                    onNavigate(Destination.GENERATION_PROGRESS)
                },
                onRetry = { onOpenMain(MainTab.CREATE) },
                onOpenComic = { assetId ->
                    onPublishAssetIdChange(assetId)
                    onNavigate(Destination.PUBLISH)
                },
                onProfile = { spec ->
                    freshCreation()
                    onSelectedSpecJsonChange(spec.toString())
                    onSelectedCreationModeChange(CreationMode.valueOf(spec.getString("mode")))
                    onSelectedTemplatePromptChange("")
                    onOpenMain(MainTab.CREATE)
                },
            )
            MainTab.PROFILE -> ProfileScreen(
                onLogin = openLogin,
                onEditProfile = { section ->
                    onSelectedProfileSectionChange(section)
                    onNavigate(Destination.ACCOUNT_PROFILE)
                },
                onSettings = { onNavigate(Destination.SETTINGS) },
                onMembership = { onNavigate(Destination.MEMBERSHIP) },
                onConnections = { tab ->
                    onSelectedConnectionTabChange(tab)
                    // The likes stat opens the received likes; the follow and fan stats the connections.
                    onNavigate(if (tab == "已获赞") Destination.SERVER_LIKES else Destination.CONNECTIONS)
                },
                onCredits = { onNavigate(Destination.CREDIT_DETAILS) },
                onFavorites = { onNavigate(Destination.FAVORITES) },
                onPublish = openNewPublish,
                onOpenCloudWork = { workId ->
                    onNavigate(Destination.SERVER_WORK)
                    onServerWorkIdChange(workId)
                },
                // A video opens the swipe pager over the profile list it was tapped in.
                onOpenCloudVideo = { workId, feed -> openFeedWork(Destination.PROFILE_VIDEO, workId, feed, ProfileWorkFeed.forTitle(feed).path) },
                onOpenWork = { workId ->
                    onSelectedWorkIdChange(workId)
                    onNavigate(Destination.WORK_DETAIL)
                },
            )
        }
        Destination.COMMUNITY_WORK, Destination.HOME_WORK, Destination.PROFILE_VIDEO -> if (server.enabled) {
            val entry = runCatching { JSONArray(communityWorkEntry) }.getOrNull()
            ServerCommunityWorkPager(
                workId = serverWorkId,
                listPath = entry?.optString(1).orEmpty().ifBlank { "/api/client/posts?type=ALL" },
                tab = entry?.optString(0).orEmpty().ifBlank { "热门" },
                onBack = onBack,
                onLogin = openLogin,
                onCreator = openCreator,
                onRemix = { creation ->
                    freshCreation()
                    onSelectedSpecJsonChange(creation.toString())
                    onSelectedCreationModeChange(CreationMode.valueOf(creation.getString("mode")))
                    onSelectedTemplatePromptChange("")
                    onOpenMain(MainTab.CREATE)
                },
                homeWorkDetail = destination == Destination.HOME_WORK,
            )
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.SERVER_CREATOR -> if (server.enabled) {
            ServerCreatorScreen(
                creatorId = serverCreatorId,
                onBack = onBack,
                onOpenWork = { workId -> openFeedWork(Destination.COMMUNITY_WORK, workId, "热门", "/api/client/posts?type=ALL") },
                onOpenLogin = openLogin,
            )
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.SERVER_WORK -> if (server.enabled) {
            ServerWorkScreen(
                workId = serverWorkId,
                onBack = onBack,
                onOpenLogin = openLogin,
                onOpenAuthor = openCreator,
            )
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        // A local work of the workspace: recreate opens its parameters, the publish action its
        // publish form; the report action goes to the report page.
        Destination.WORK_DETAIL -> WorkDetailScreen(
            assetId = selectedWorkId,
            onBack = onBack,
            onRecreate = { onNavigate(Destination.WORK_PARAMETERS) },
            onComments = { onNavigate(Destination.COMMENTS) },
            onAuthor = { author ->
                onSelectedAuthorChange(author)
                onNavigate(Destination.CREATOR_PROFILE)
            },
            onShare = { onNavigate(Destination.SHARE) },
            onToast = { message -> scope.launch { snackbarHostState.showSnackbar(message) } },
            onIndexChange = { assetId ->
                onPublishAssetIdChange(assetId)
                onNavigate(Destination.PUBLISH)
            },
            onClose = {
                onReportTargetChange("作品:$selectedWorkId")
                onNavigate(Destination.REPORT)
            },
        )
        // Managing and inspecting a local work of the workspace (the library tab and the local
        // work page open them); they have no server variant.
        Destination.WORK_MANAGE -> WorkManageScreen(
            id = selectedWorkId,
            onBack = onBack,
            onOpenDetail = { onNavigate(Destination.WORK_DETAIL) },
            onOpenParameters = { onNavigate(Destination.WORK_PARAMETERS) },
            onDelete = onBack,
            onToast = { message -> scope.launch { snackbarHostState.showSnackbar(message) } },
        )
        Destination.WORK_PARAMETERS -> WorkParametersScreen(
            id = selectedWorkId,
            onBack = onBack,
            onRecreate = {
                // Opens creation with the work's stored spec, as the library's reuse does.
                freshCreation()
                workspace.assets.firstOrNull { it.id == selectedWorkId }?.parameters?.takeIf { it.isNotBlank() }?.let { json ->
                    onSelectedSpecJsonChange(json)
                    onSelectedCreationModeChange(GenerationSpec.read(JSONObject(json)).mode)
                }
                onSelectedTemplatePromptChange("")
                onOpenMain(MainTab.CREATE)
            },
            onToast = { message -> scope.launch { snackbarHostState.showSnackbar(message) } },
        )
        Destination.FAVORITES -> FavoritesScreen(
            onBack = onBack,
            onOpenWork = { workId ->
                onSelectedWorkIdChange(workId)
                onNavigate(Destination.WORK_DETAIL)
            },
            workspace = workspace,
        )
        // The local work's comment thread, its creator's page and its share sheet.
        Destination.COMMENTS -> if (!server.enabled) {
            CommentsScreen(
                onBack = onBack,
                onOpenCreator = { author ->
                    onSelectedAuthorChange(author)
                    onNavigate(Destination.CREATOR_PROFILE)
                },
                workId = selectedWorkId,
                onReport = { commentId ->
                    onReportTargetChange("comment:$commentId")
                    onNavigate(Destination.REPORT)
                },
            )
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.CREATOR_PROFILE -> if (!server.enabled) {
            CreatorProfileScreen(
                author = selectedAuthor,
                onBack = onBack,
                onOpenWork = { workId ->
                    onSelectedWorkIdChange(workId)
                    onNavigate(Destination.WORK_DETAIL)
                },
            )
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.SHARE -> if (!server.enabled) {
            ShareScreen(
                assetId = selectedWorkId,
                onBack = onBack,
                onPublish = { assetId ->
                    onPublishAssetIdChange(assetId)
                    onNavigate(Destination.PUBLISH)
                },
                onToast = { message -> scope.launch { snackbarHostState.showSnackbar(message) } },
            )
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.SEARCH -> if (server.enabled) {
            ServerSearchScreen(
                onBack = onBack,
                onOpenWork = { workId, listPath -> openFeedWork(Destination.COMMUNITY_WORK, workId, "热门", listPath) },
                onOpenCreator = openCreator,
            )
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.SETTINGS -> SettingsScreen(
            loggedIn = isLoggedIn,
            onBack = onBack,
            onLogout = {
                onOpenMain(MainTab.HOME)
                // The app scope outlives the account pages; the notice shows on the sign-in page.
                appScope.launch { logoutAccount(server, virtual, snackbarHostState) }
            },
            onAccount = { onNavigate(Destination.ACCOUNT_PROFILE) },
            onPrivacy = { onNavigate(Destination.PRIVACY_REQUESTS) },
            onPolicies = { openPolicy("用户协议") },
            onPolicy = openPolicy,
            onFeedback = { onNavigate(Destination.FEEDBACK) },
            onHelp = { onNavigate(Destination.HELP_CENTER) },
            onQuality = { onNavigate(Destination.QUALITY) },
            onLanguage = { onNavigate(Destination.LANGUAGE) },
            onCancelAccount = {
                onSelectedSecurityActionChange("注销账户")
                onNavigate(Destination.PRIVACY_SECURITY)
            },
            onEdit = { route ->
                // The settings rows name the editor's sections in English.
                onSelectedProfileSectionChange(
                    mapOf("avatar" to "头像", "nickname" to "昵称", "bio" to "简介", "background" to "背景")[route].orEmpty(),
                )
                onNavigate(Destination.ACCOUNT_PROFILE)
            },
        )
        Destination.ACCOUNT_PROFILE -> if (server.enabled) {
            ServerProfileEditor(
                onBack = onBack,
                onLogin = openLogin,
                onSecurity = { onNavigate(Destination.SECURITY_DETAIL) },
                initialSection = selectedProfileSection,
            )
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.PRIVACY_SECURITY -> if (server.enabled) {
            ServerSecurityScreen(onBack = onBack, onLogin = openLogin, initialAction = selectedSecurityAction)
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.SECURITY_DETAIL -> if (server.enabled) {
            ServerSecurityScreen(session = server, onBack = onBack, onLogin = openLogin, onDeleted = { onOpenMain(MainTab.HOME) })
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.PRIVACY_REQUESTS -> if (server.enabled) {
            ServerPrivacyRequestsScreen(onBack = onBack, onLogin = openLogin)
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.CONNECTIONS -> if (server.enabled) {
            ServerConnectionsScreen(onBack = onBack, onLogin = openLogin, onCreator = openCreator, initialTab = selectedConnectionTab)
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.SERVER_LIKES -> if (server.enabled) {
            ReceivedLikesScreen(
                onBack = onBack,
                onLogin = openLogin,
                onOpenCloudWork = { workId ->
                    onNavigate(Destination.SERVER_WORK)
                    onServerWorkIdChange(workId)
                },
                onCreator = openCreator,
            )
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.FEEDBACK -> if (server.enabled) {
            ServerFeedbackScreen(onBack = onBack, onLogin = openLogin)
        } else if (localDemo) {
            // The offline demo files the feedback as a virtual receipt, then returns.
            FeedbackScreen(onBack = onBack, onAddAttachment = {}, onSubmit = onBack)
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        // Reporting a local work (from its detail page) files a virtual receipt in the offline demo.
        Destination.REPORT -> if (localDemo) {
            ReportComplaintScreen(onBack = onBack, onAddEvidence = {}, onSubmit = onBack, initialTarget = reportTarget)
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.HELP_CENTER -> HelpCenterScreen(onBack = onBack, onFeedback = { onNavigate(Destination.FEEDBACK) })
        // Device preferences, kept in the virtual session's settings in either mode.
        Destination.QUALITY -> QualitySettingsScreen(onBack = onBack)
        Destination.LANGUAGE -> LanguageSettingsScreen(onBack = onBack)
        Destination.SERVER_TICKETS -> if (server.enabled) {
            ServerTicketsScreen(onBack = onBack, onLogin = openLogin)
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.POLICIES -> PoliciesScreen(onBack = onBack, body = selectedPolicySection)
        Destination.PUBLISH -> PublishScreen(
            onBack = onBack,
            onPublished = { assetId ->
                onPublishFeedbackIdChange(assetId)
                onPublishFeedbackCloudChange(false)
                onPublishFeedbackSerialChange(publishFeedbackSerial + 1)
                onShowPublishFeedbackChange(true)
                onBack()
            },
            assetId = publishAssetId,
            onServerPublished = {
                onPublishFeedbackCloudChange(true)
                onPublishFeedbackSerialChange(publishFeedbackSerial + 1)
                onShowPublishFeedbackChange(true)
                onBack()
            },
            onPublicationAsset = { assetId -> onPublishFeedbackIdChange(assetId) },
        )
        Destination.NOTIFICATIONS -> if (server.enabled) {
            ServerRecordsScreen(
                kind = "notifications",
                onBack = onBack,
                onLogin = openLogin,
                onAuthor = openCreator,
                onPost = { workId -> openFeedWork(Destination.COMMUNITY_WORK, workId, "热门", "/api/client/posts?type=ALL") },
                onPublish = openNewPublish,
                onCreate = { onOpenMain(MainTab.CREATE) },
            )
        } else if (localDemo) {
            VirtualNotificationsScreen(onBack = onBack, onOpenNotice = onSelectedNoticeIndexChange)
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.TASKS -> if (server.enabled) {
            ServerRecordsScreen(
                "daily",
                onBack = onBack,
                onLogin = openLogin,
                onPublish = openNewPublish,
                onCreate = { onOpenMain(MainTab.CREATE) },
            )
        } else if (localDemo) {
            // The demo's task centre: a claimed reward is credited to VirtualSession.
            TaskCenterScreen(
                id = credits,
                onBack = onBack,
                onClaim = { amount -> virtual.reward("任务奖励", amount) },
                onCreate = { onOpenMain(MainTab.CREATE) },
            )
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.CREDIT_DETAILS -> if (server.enabled) {
            ServerRecordsScreen(
                "credits",
                onBack = onBack,
                onLogin = openLogin,
                onRecharge = { onNavigate(Destination.CREDIT_RECHARGE) },
                onMembership = { onNavigate(Destination.MEMBERSHIP) },
                onTasks = { onNavigate(Destination.TASKS) },
            )
        } else if (localDemo) {
            VirtualCreditScreen(
                balance = credits,
                onBack = onBack,
                onMembership = { onNavigate(Destination.MEMBERSHIP) },
                onTasks = { onNavigate(Destination.TASKS) },
                onRecharge = { onNavigate(Destination.CREDIT_RECHARGE) },
            )
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.MEMBERSHIP, Destination.CREDIT_RECHARGE, Destination.SERVER_ORDERS -> if (server.enabled) {
            ServerPaymentsScreen(
                onBack = onBack,
                onLogin = openLogin,
                showOrders = destination == Destination.SERVER_ORDERS,
                enabled = destination == Destination.CREDIT_RECHARGE,
            )
        } else if (localDemo && destination == Destination.MEMBERSHIP) {
            // The offline demo's simulated purchase: the payment sheet's confirmation buys the
            // shown tier and plan on VirtualSession (its monthly credits and the tier), no payment.
            // The page compares the choice with the held tier only for a signed-in member; a blank
            // tier would normalize to gold, so a signed-in user without a tier gets the guest view.
            MembershipScreen(
                selectedTier = if (membershipTier.isBlank()) -1 else MembershipCatalog.rank(membershipTier),
                isLoggedIn = isLoggedIn && isPro,
                activeTier = membershipTier,
                onBack = onBack,
                onPurchase = { tier, title ->
                    if (!isLoggedIn) {
                        openLogin()
                    } else {
                        val plan = MembershipCatalog.plans(tier).firstOrNull { it.title == title }
                        virtual.purchase(UUID.randomUUID().toString(), "$tier · $title", plan?.monthlyCredits ?: 0, tier)
                        scope.launch { snackbarHostState.showSnackbar("虚拟支付成功，未扣真实款项") }
                    }
                },
                onPolicies = { openPolicy("会员规则") },
                session = virtual,
            )
        } else if (localDemo && destination == Destination.CREDIT_RECHARGE) {
            // The demo's credit packs: the pay button buys the shown amount on VirtualSession.
            CreditRechargeScreen(
                id = credits,
                onBack = onBack,
                onPurchased = { amount ->
                    if (!isLoggedIn) {
                        openLogin()
                    } else {
                        virtual.purchase(UUID.randomUUID().toString(), "算力充值", amount)
                        scope.launch { snackbarHostState.showSnackbar("虚拟支付成功，未扣真实款项") }
                    }
                },
            )
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.CHECKOUT -> if (localDemo && isLoggedIn) {
            // The demo's simulated checkout of a membership plan: it keeps the held tier (the
            // catalog's first tier when none) and adds that plan's monthly credits; the checkout id
            // makes a repeated confirmation count once.
            CheckoutScreen(
                planTitle = checkoutPlanTitle,
                price = checkoutPrice,
                onBack = onBack,
                onPay = {
                    val plan = checkoutPlanTitle.substringBefore(" · ")
                    val tier = MembershipCatalog.normalize(membershipTier)
                    val credits = MembershipCatalog.plans(tier).firstOrNull { it.title == MembershipCatalog.canonicalPlanTitle(plan) }?.monthlyCredits
                    if (virtual.purchase(checkoutId.ifBlank { UUID.randomUUID().toString() }, "$tier · $plan", credits ?: 0, tier)) {
                        scope.launch { snackbarHostState.showSnackbar("虚拟支付成功，未扣真实款项") }
                    }
                    onCheckoutIdChange("")
                    onBack()
                },
            )
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.GENERATION_HISTORY -> if (server.enabled) {
            CloudHistoryScreen(
                onBack = onBack,
                onTask = { taskId ->
                    onSelectedTaskIdChange(taskId)
                    onNavigate(Destination.GENERATION_PROGRESS)
                },
            )
        } else if (localDemo) {
            VirtualHistoryScreen(
                onBack = onBack,
                onOpenWork = { workId ->
                    onSelectedWorkIdChange(workId)
                    onNavigate(Destination.WORK_DETAIL)
                },
                onTask = { taskId ->
                    onSelectedTaskIdChange(taskId)
                    onNavigate(Destination.GENERATION_PROGRESS)
                },
            )
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.GENERATION_PROGRESS -> if (server.enabled) {
            CloudProgressScreen(
                id = selectedTaskId,
                onBack = onBack,
                onOpenResult = { scope.launch { snackbarHostState.showSnackbar("结果已保存到创作库") } },
                onEdit = { spec ->
                    freshCreation()
                    onSelectedSpecJsonChange(spec.json().toString())
                    onSelectedCreationModeChange(spec.mode)
                    onSelectedTemplatePromptChange("")
                    onOpenMain(MainTab.CREATE)
                },
                onRetry = { onOpenMain(MainTab.CREATE) },
                onDismiss = { onNavigate(Destination.GENERATION_HISTORY) },
            )
        } else if (localDemo) {
            // The offline demo's simulated generation.
            VirtualGenerationScreen(
                taskId = selectedTaskId,
                onBack = onBack,
                onOpenResult = { workId ->
                    onSelectedWorkIdChange(workId)
                    onNavigate(Destination.WORK_DETAIL)
                },
                onRetry = { spec ->
                    freshCreation()
                    onSelectedSpecJsonChange(spec.json().toString())
                    onSelectedCreationModeChange(spec.mode)
                    onSelectedTemplatePromptChange("")
                    onOpenMain(MainTab.CREATE)
                },
                onLibrary = { onOpenMain(MainTab.LIBRARY) },
                session = virtual,
                workspace = workspace,
            )
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.TEMPLATES -> if (server.enabled) {
            ServerTemplatesScreen(
                onBack = onBack,
                onLogin = openLogin,
                onUse = { template ->
                    // A saved template reopens creation with the parameters it was saved from.
                    val parameters = runCatching { JSONObject(template.optString("parameters_json", "{}")) }.getOrDefault(JSONObject())
                    val spec = GenerationSpec.read(parameters.put("templateTitle", template.optString("title")))
                    freshCreation()
                    onSelectedSpecJsonChange(spec.json().toString())
                    onSelectedCreationModeChange(spec.mode)
                    onSelectedTemplatePromptChange("")
                    onOpenMain(MainTab.CREATE)
                },
            )
        } else if (localDemo) {
            // The offline demo's built-in templates; a template with its reference reopens creation with its spec.
            TemplateGalleryScreen(
                onBack = onBack,
                onUseTemplate = { prompt ->
                    onSelectedTemplatePromptChange(prompt)
                    onOpenMain(MainTab.CREATE)
                },
                onUseSpec = { spec ->
                    freshCreation()
                    onSelectedSpecJsonChange(spec.json().toString())
                    onSelectedCreationModeChange(spec.mode)
                    onSelectedTemplatePromptChange("")
                    onOpenMain(MainTab.CREATE)
                },
            )
        } else {
            LaunchedEffect(destination) { onBack() }
        }
        Destination.SERVER_CATALOG -> if (server.enabled) {
            ServerCatalogScreen(
                onBack = onBack,
                onSubmitted = { taskId ->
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
