/*
 * Builds the account shell: it derives login, membership tier and credits from either the server
 * session or the local demo session, and keeps the route in saveable state (destination, tab, back
 * stack, selected ids). Navigation pushes JSON-encoded snapshots of the route being left onto a
 * string back stack, and goBack restores them; entering the create tab saves a separate snapshot
 * that leaveCreation restores. Effects resolve shared work links, refresh the profile, clear stale
 * cloud specs and check unread notifications. They are keyed on the route, the account identity
 * and resumeRevision, so a change in any of these restarts them. Everything is hoisted here and
 * passed into AccountRouteContent as values plus setters, inside a saveable state slot chosen per
 * page identity.
 */
package com.altanex.comic.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.altanex.comic.DeveloperAccess
import com.altanex.comic.data.ServerHttpException
import com.altanex.comic.data.ServerSession
import com.altanex.comic.data.SharedWorkLink
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.MainTab
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.BrandSnackbarHost
import com.altanex.comic.ui.components.CreationEntrySheet
import com.altanex.comic.ui.components.ShareFeedbackOverlay
import com.altanex.comic.ui.screens.PublishCompletionBanner
import com.altanex.comic.ui.screens.WelcomeGrantDialog
import com.altanex.comic.ui.screens.rememberServerResumeRevision
import com.altanex.comic.ui.screens.rememberWelcomeGrant
import com.altanex.comic.ui.theme.inkBlack

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

// Account shell: keeps account, session and navigation state, runs the effects that refresh
// and sync the account, and builds the scaffold with its bottom bar, snackbar and page content.
@Composable
fun AltaNexAccountApp(
    appScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    sharedWork: SharedWorkLink?,
    preferCarrierLogin: Boolean,
    openInbox: Boolean,
    onInboxOpened: () -> Unit,
    onSharedWorkHandled: (SharedWorkLink) -> Unit,
    entry: AccountEntry = AccountEntry(),
) {
    // Starts at entry.tab. It survives recreation like the other rememberSaveable fields below.
    var currentTab by rememberSaveable { mutableStateOf(entry.tab) }
    var communityWorkEntry by rememberSaveable { mutableStateOf("") }
    var destination by rememberSaveable { mutableStateOf(entry.destination) }
    // Each element is a JSON array string written by navigate. The list is always replaced rather
    // than mutated, so every push or pop is a state write that triggers recomposition.
    var backStack by rememberSaveable { mutableStateOf<List<String>>(mutableListOf()) }
    val context = LocalContext.current
    val virtual = remember { VirtualSession.get(context) }
    val server = remember { ServerSession.get(context) }
    val workspace = remember { LocalWorkspace.get(context) }
    // Demo mode needs both conditions: the server session is disabled and developer access is on.
    val localDemo = !server.enabled && DeveloperAccess.enabled
    // With the server disabled and developer access off, this is always false, whatever the
    // virtual session holds.
    val isLoggedIn = if (server.enabled) server.loggedIn else localDemo && virtual.loggedIn
    // Maps the server's tier code to a display label. A missing profile gives null, and any
    // unknown code gives blank. For example, "GOLD" gives the gold label, and "SILVER" gives "".
    val membershipTier = if (server.enabled) {
        when (server.profile?.optString("tier")) {
            "DIAMOND" -> "钻石会员"
            "PLATINUM" -> "铂金会员"
            "GOLD" -> "黄金会员"
            "BLACK" -> "黑金会员"
            else -> ""
        }
    } else if (localDemo) {
        virtual.tier
    } else {
        ""
    }
    // Any blank tier, including unknown server codes, means not pro.
    val isPro = membershipTier.isNotBlank()
    val credits = if (server.enabled) {
        // org.json optInt yields 0 for a missing or non-numeric "credits", and a null profile also
        // falls back to 0.
        server.profile?.optInt("credits") ?: 0
    } else if (localDemo) {
        virtual.credits
    } else {
        0
    }
    var selectedTaskId by rememberSaveable {
        // The task id is seeded from entry.recordId only when the app opens directly on generation
        // progress. Otherwise it starts blank.
        mutableStateOf(if (entry.destination == Destination.GENERATION_PROGRESS) entry.recordId else "")
    }
    var selectedSpecJson by rememberSaveable { mutableStateOf("") }
    // cloudSpecJson is a spec produced for a particular creationContext, and cloudSpecContext
    // records that context. cloudSpecAttempt travels with them and is cleared with them.
    var cloudSpecJson by rememberSaveable { mutableStateOf("") }
    var cloudSpecContext by rememberSaveable { mutableStateOf("") }
    var cloudSpecAttempt by rememberSaveable { mutableStateOf("") }
    var checkoutId by rememberSaveable { mutableStateOf("") }
    var reportTarget by rememberSaveable { mutableStateOf("") }
    // Keeps the local virtual session in step with the workspace.
    LaunchedEffect(Unit) {
        while (true) {
            virtual.refresh(workspace)
            delay(250L)
        }
    }
    // entry.recordId is parsed as an integer. A blank or non-numeric id such as "abc" falls back
    // to 1.
    var selectedWorkId by rememberSaveable { mutableIntStateOf(entry.recordId.toIntOrNull() ?: 1) }
    var serverWorkId by rememberSaveable {
        // The record id becomes the server work id only for the single-work page or a work pager
        // destination.
        mutableStateOf(
            if (entry.destination == Destination.SERVER_WORK || isWorkPager(entry.destination)) entry.recordId else "",
        )
    }
    var serverCreatorId by rememberSaveable {
        mutableStateOf(if (entry.destination == Destination.SERVER_CREATOR) entry.recordId else "")
    }
    // Default selections seen by detail pages that are opened before anything sets them. Only the
    // fields that navigate records are restored on back; these keep whatever value was set last.
    var selectedAuthor by rememberSaveable { mutableStateOf("Kuro_7") }
    var selectedNoticeIndex by rememberSaveable { mutableIntStateOf(0) }
    var checkoutPlanTitle by rememberSaveable { mutableStateOf("连续包月") }
    var checkoutPrice by rememberSaveable { mutableStateOf("28") }
    var generationCost by rememberSaveable { mutableIntStateOf(12) }
    var selectedSecurityAction by rememberSaveable { mutableStateOf("修改密码") }
    var selectedConnectionTab by rememberSaveable { mutableStateOf("我的关注") }
    var selectedProfileSection by rememberSaveable { mutableStateOf("") }
    var selectedPolicySection by rememberSaveable { mutableStateOf("用户协议") }
    var selectedTemplatePrompt by rememberSaveable { mutableStateOf("") }
    var selectedCreationMode by rememberSaveable { mutableStateOf(CreationMode.TEXT_VIDEO) }
    // Recomputed on every recomposition as a JSON array of base URL, account id, read-cache epoch,
    // creation mode and selected spec. Changing any one of these, for example switching mode,
    // produces a different string. That invalidates a cloud spec made under the old context.
    val creationContext = JSONArray()
        .put(server.baseUrl)
        .put(server.profile?.optString("id").orEmpty())
        .put(server.readCacheEpoch)
        .put(selectedCreationMode.name)
        .put(selectedSpecJson)
        .toString()
    // True only when a cloud spec exists and was built under exactly the current context string.
    val inlineSubmissionCurrent = cloudSpecJson.isNotBlank() && cloudSpecContext == creationContext
    // Also runs on first composition. A restored cloud spec survives only if the app is on the
    // create tab of MAIN and its stored context still matches.
    LaunchedEffect(destination, currentTab, creationContext) {
        if (destination != Destination.MAIN || currentTab != MainTab.CREATE || cloudSpecContext != creationContext) {
            cloudSpecJson = ""
            cloudSpecContext = ""
            cloudSpecAttempt = ""
        }
    }
    var libraryManaging by rememberSaveable { mutableStateOf(false) }
    // Plain remember, unlike its neighbours, so this flag returns to false when the activity is
    // recreated.
    var homeTemplateDetailOpen by remember { mutableStateOf(false) }
    var showCreationMenu by rememberSaveable { mutableStateOf(false) }
    // null means a new publish; see the "publish:new" state key below.
    var publishAssetId by rememberSaveable { mutableStateOf<Int?>(null) }
    var publishFeedbackId by rememberSaveable { mutableStateOf<Int?>(null) }
    var publishFeedbackCloud by rememberSaveable { mutableStateOf(false) }
    // Bumped per publish. The banner is keyed on it so a new publish rebuilds the banner.
    var publishFeedbackSerial by rememberSaveable { mutableIntStateOf(0) }
    var showPublishFeedback by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Two separate holders: pageStateHolder stores per-page state under the keys chosen below, and
    // creationStateHolder is handed to the creation flow.
    val creationStateHolder = rememberSaveableStateHolder()
    val pageStateHolder = rememberSaveableStateHolder()
    // JSON snapshot of the route taken when the create tab is entered. Blank means there is
    // nothing to restore.
    var creationOrigin by rememberSaveable { mutableStateOf("") }

    fun showMessage(message: String) {
        // Launched so that non-suspending callers can post a message. Material3's
        // SnackbarHostState shows queued snackbars one at a time.
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

    // Each back-stack entry stores the route that was left, so it can be restored on back.
    fun navigate(target: Destination) {
        // Entry layout is [destination name, serverWorkId, serverCreatorId, communityWorkEntry].
        // goBack reads these by index, so the order must stay in step.
        backStack = backStack + JSONArray()
            .put(destination.name)
            .put(serverWorkId)
            .put(serverCreatorId)
            .put(communityWorkEntry)
            .toString()
        // Assigned after the push so the pushed entry describes the page being left.
        destination = target
    }

    // An empty stack falls back to MAIN, keeping the current tab.
    fun goBack() {
        val previous = backStack.lastOrNull()
        if (previous == null) {
            destination = Destination.MAIN
            return
        }
        backStack = backStack.dropLast(1)
        // Restores the ids before the destination so the restored page sees its own ids. For
        // example, ["SERVER_WORK","42","",""] reopens work 42. valueOf throws on a name that is
        // not a Destination; entries only come from navigate, which writes enum names.
        val saved = JSONArray(previous)
        serverWorkId = saved.optString(1)
        communityWorkEntry = saved.optString(3)
        serverCreatorId = saved.optString(2)
        destination = Destination.valueOf(saved.getString(0))
    }

    fun openMain(tab: MainTab) {
        // Records the origin only when entering CREATE with no origin stored yet. Repeated calls
        // therefore keep the first snapshot, taken before the back stack is cleared below.
        if (tab == MainTab.CREATE && creationOrigin.isBlank()) {
            // The back stack strings are nested as a JSON array so leaveCreation can rebuild the
            // exact list.
            creationOrigin = JSONObject()
                .put("backStack", JSONArray(backStack))
                .put("destination", destination.name)
                .put("tab", currentTab.name)
                .toString()
        }
        // Opening any main tab discards the back stack; for CREATE it lives on only inside
        // creationOrigin.
        backStack = emptyList()
        destination = Destination.MAIN
        currentTab = tab
    }

    fun leaveCreation() {
        // The origin is consumed before it is parsed, so a second leave with nothing stored goes
        // to HOME.
        val origin = creationOrigin
        creationOrigin = ""
        if (origin.isBlank()) {
            currentTab = MainTab.HOME
            return
        }
        val saved = JSONObject(origin)
        // Restores tab, destination and stack together. A destination other than MAIN disables the
        // create-tab back handler and enables the normal one.
        currentTab = MainTab.valueOf(saved.getString("tab"))
        destination = Destination.valueOf(saved.getString("destination"))
        val stack = saved.getJSONArray("backStack")
        backStack = List(stack.length()) { stack.getString(it) }
    }

    // Keyed on the message text, so the same message posted twice in a row is shown only once.
    LaunchedEffect(server.persistenceMessage) {
        if (server.persistenceMessage.isNotBlank()) {
            showMessage(server.persistenceMessage)
        }
    }
    // The two handlers have exclusive conditions. On MAIN with a tab other than CREATE, neither is
    // enabled, so system back falls through to the default.
    BackHandler(enabled = destination != Destination.MAIN) { goBack() }
    BackHandler(enabled = destination == Destination.MAIN && currentTab == MainTab.CREATE) { leaveCreation() }
    // Its changes restart every effect below that is keyed on it, re-running server requests.
    val resumeRevision = rememberServerResumeRevision()
    // Runs only when openInbox changes. onInboxOpened is called after navigating so the caller can
    // reset the flag without re-triggering a navigation.
    LaunchedEffect(openInbox) {
        if (openInbox) {
            showCreationMenu = false
            navigate(Destination.NOTIFICATIONS)
            onInboxOpened()
        }
    }
    // Keyed on sharedWork, so the counter resets to 0 for each new link. Incrementing it re-keys
    // the effect below to retry.
    var sharedWorkRetry by remember(sharedWork) { mutableIntStateOf(0) }
    // A link is resolved only when logged in and its origin matches the current server. Otherwise
    // the effect returns, and it runs again when login, base URL, retry count or resumeRevision
    // change.
    LaunchedEffect(sharedWork, server.loggedIn, server.baseUrl, sharedWorkRetry, resumeRevision) {
        val link = sharedWork ?: return@LaunchedEffect
        if (!server.loggedIn || server.baseUrl != link.origin) return@LaunchedEffect
        // Captured before the request so the account can be compared after the suspension.
        val accountId = server.profile?.optString("id")
        try {
            val response = server.request("/api/client/work-links/${link.reference}")
            val postId = JSONObject(response).getString("postId")
            // Requires an 8-4-4-4-12 hex id. A mismatch throws IllegalStateException, which is not
            // a ServerHttpException, so it ends in the retry snackbar.
            check(Regex("[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}").matches(postId)) {
                "作品链接返回无效"
            }
            // The account or server may have changed while the request was running.
            if (!server.loggedIn || accountId != server.profile?.optString("id") || server.baseUrl != link.origin) {
                return@LaunchedEffect
            }
            // Navigates only when not already on a server work page. Repeated links then swap the
            // id in place instead of stacking entries. navigate records the old id before the new
            // one is written on the next line.
            if (destination != Destination.SERVER_WORK) {
                navigate(Destination.SERVER_WORK)
            }
            serverWorkId = postId
            // The link is reported as handled only after the id is applied, or on a permanent
            // failure below.
            onSharedWorkHandled(link)
        } catch (error: CancellationException) {
            // Rethrown so that cancellation by a key change or by leaving composition is not
            // reported as a failure.
            throw error
        } catch (error: Exception) {
            // Errors are dropped silently if the user logged out or the account or server changed
            // meanwhile.
            if (!server.loggedIn) return@LaunchedEffect
            if (accountId != server.profile?.optString("id") || server.baseUrl != link.origin) return@LaunchedEffect
            // These statuses are treated as permanent. The link is marked handled so it is not
            // retried, and a notice is shown.
            if (error is ServerHttpException && error.status in setOf(400, 403, 404, 410)) {
                onSharedWorkHandled(link)
                showMessage("作品链接已失效或不可访问")
                return@LaunchedEffect
            }
            // Suspends until the snackbar ends. The link stays unhandled, so a later key change
            // such as resumeRevision tries again even if the user dismissed it.
            val action = snackbarHostState.showSnackbar(
                "暂时无法打开分享作品",
                actionLabel = "重试",
            )
            if (action == SnackbarResult.ActionPerformed) {
                // Changing the counter restarts this effect, which repeats the request.
                sharedWorkRetry += 1
            }
        }
    }
    // Refreshes the profile whenever the app is back on MAIN, the tab changes, the account or
    // server changes, or resumeRevision changes.
    LaunchedEffect(destination, currentTab, server.baseUrl, server.profile?.optString("id"), resumeRevision) {
        if (destination == Destination.MAIN && server.enabled && server.loggedIn) {
            try {
                server.refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The thrown message is preferred, with a generic sync notice as fallback.
                showMessage(error.message ?: "账号资料暂未同步，请稍后重试")
            }
        }
    }
    // Reset to false whenever the base URL or account id changes, so a previous account's dot is
    // never shown.
    var homeHasUnreadNotifications by remember(server.baseUrl, server.profile?.optString("id")) {
        mutableStateOf(false)
    }
    LaunchedEffect(
        destination,
        currentTab,
        server.baseUrl,
        server.profile?.optString("id"),
        virtual.notices,
        resumeRevision,
    ) {
        // Cleared first, so the dot stays hidden while away from the home tab and while the
        // request is in flight.
        homeHasUnreadNotifications = false
        if (destination != Destination.MAIN || currentTab != MainTab.HOME) return@LaunchedEffect
        if (!server.enabled) {
            // With the server disabled, unread state comes from the virtual notices, and no login
            // check is made.
            homeHasUnreadNotifications = virtual.notices.any { notice -> !notice.read }
            return@LaunchedEffect
        }
        if (!server.loggedIn) return@LaunchedEffect
        try {
            // org.json optLong defaults a missing count to 0, and any count above 0 shows the dot.
            homeHasUnreadNotifications =
                JSONObject(server.request("/api/client/notifications/unread-count"))
                    .optLong("unreadCount", 0L) > 0L
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Failures hide the dot without a message.
            homeHasUnreadNotifications = false
        }
    }
    if (showCreationMenu) {
        CreationEntrySheet(
            { showCreationMenu = false },
            { mode: CreationMode ->
                creationOrigin = ""
                selectedCreationMode = mode
                // Clearing the spec changes creationContext, which in turn clears any cloud spec
                // through the effect above.
                selectedSpecJson = ""
                selectedTemplatePrompt = ""
                showCreationMenu = false
                openMain(MainTab.CREATE)
            },
        )
    }
    // After a first login the session holds a pending grant; once fetched it shows until dismissed.
    rememberWelcomeGrant()?.let { WelcomeGrantDialog(it.amount, it.dismiss) }
    // The scaffold is blurred while the creation sheet is open, and left sharp at 0.dp otherwise.
    Scaffold(
        modifier = Modifier
            .blur(if (showCreationMenu) 10.dp else 0.dp),
        bottomBar = {
            if (destination == Destination.MAIN && currentTab != MainTab.CREATE && !libraryManaging &&
                (currentTab != MainTab.HOME || !homeTemplateDetailOpen)
            ) {
                MainBottomBar(
                    currentTab,
                    { target: MainTab ->
                        if (target == MainTab.CREATE) {
                            // The CREATE item opens the mode sheet instead of switching tabs; the
                            // tab is set only after a mode is picked.
                            showCreationMenu = true
                        } else {
                            currentTab = target
                        }
                    },
                )
            }
        },
        snackbarHost = { BrandSnackbarHost(snackbarHostState) },
        containerColor = inkBlack,
        contentWindowInsets = ScaffoldDefaults.contentWindowInsets.union(WindowInsets.displayCutout),
    ) { innerPadding ->
        val profileMain = destination == Destination.MAIN && currentTab == MainTab.PROFILE
        // Membership draws full-bleed only when the server or developer access is enabled.
        val membershipPage = destination == Destination.MEMBERSHIP && (server.enabled || DeveloperAccess.enabled)
        val workPage = destination == Destination.SERVER_WORK || isWorkPager(destination)
        val layoutDirection = LocalLayoutDirection.current
        // These pages draw behind the top inset.
        val resolvedPadding = if (profileMain || membershipPage || workPage) {
            // The top inset is dropped. Start and end use the current layout direction so
            // right-to-left layouts keep the correct sides.
            PaddingValues(
                start = innerPadding.calculateStartPadding(layoutDirection),
                end = innerPadding.calculateEndPadding(layoutDirection),
                bottom = innerPadding.calculateBottomPadding(),
            )
        } else {
            innerPadding
        }
        Box(modifier = Modifier.fillMaxSize()) {
            if (!profileMain) {
                // Every page except the profile tab on MAIN draws the aurora background.
                PremiumAuroraBackground()
            }
            // The padded insets are consumed before imePadding so the keyboard inset is not added
            // on top of them. wrapContentWidth, widthIn and fillMaxWidth then centre the page and
            // cap it at pageWidth.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(resolvedPadding)
                    .consumeWindowInsets(resolvedPadding)
                    .imePadding()
                    .wrapContentWidth(Alignment.CenterHorizontally)
                    .widthIn(max = pageWidth(destination, currentTab))
                    .fillMaxWidth()
                    .testTag("account-route-${destination.name}"),
            ) {
                // A fixed set of destinations that AccountRouteContent is told count as account
                // pages.
                val isAccountPage = setOf(
                    Destination.MEMBERSHIP,
                    Destination.CHECKOUT,
                    Destination.CREDIT_RECHARGE,
                    Destination.TASKS,
                    Destination.FEEDBACK,
                    Destination.REPORT,
                    Destination.PUBLISH,
                    Destination.ACCOUNT_PROFILE,
                    Destination.PRIVACY_SECURITY,
                    Destination.SECURITY_DETAIL,
                    Destination.PRIVACY_REQUESTS,
                    Destination.CONNECTIONS,
                    Destination.CREATOR_PROFILE,
                    Destination.COMMENTS,
                    Destination.NOTIFICATIONS,
                    Destination.NOTICE_DETAIL,
                ).contains(destination)
                // The key selects a saved-state slot per page identity. For example, "work:a" and
                // "work:b" keep separate state, and MAIN with HOME uses "main:HOME". Destinations
                // under else share one slot each.
                pageStateHolder.SaveableStateProvider(
                    when (destination) {
                        Destination.MAIN -> "main:${currentTab.name}"
                        Destination.SERVER_WORK -> "work:$serverWorkId"
                        // These three destinations share the serverWorkId but are prefixed by
                        // name, so each keeps its own state per work.
                        Destination.COMMUNITY_WORK,
                        Destination.HOME_WORK,
                        Destination.PROFILE_VIDEO,
                        -> "${destination.name}:$serverWorkId"
                        Destination.SERVER_CREATOR -> "creator:$serverCreatorId"
                        Destination.WORK_DETAIL -> "local-work:$selectedWorkId"
                        Destination.ACCOUNT_PROFILE -> "account-profile:$selectedProfileSection"
                        Destination.POLICIES -> "policy:$selectedPolicySection"
                        Destination.SECURITY_DETAIL -> "security:$selectedSecurityAction"
                        Destination.CONNECTIONS -> "connections:$selectedConnectionTab"
                        Destination.GENERATION_PROGRESS -> "generation:$selectedTaskId"
                        Destination.CREATOR_PROFILE -> "local-creator:$selectedAuthor"
                        Destination.COMMENTS -> "local-comments:$selectedWorkId"
                        Destination.SHARE -> "local-share:$selectedWorkId"
                        Destination.WORK_PARAMETERS -> "local-parameters:$selectedWorkId"
                        Destination.REPORT -> "report:$reportTarget"
                        Destination.NOTICE_DETAIL -> "notice:$selectedNoticeIndex"
                        // An unset asset id maps to "publish:new", one slot shared by all new
                        // publishes.
                        Destination.PUBLISH -> "publish:${publishAssetId ?: "new"}"
                        else -> destination.name
                    },
                ) {
                    // Receives each piece of state as a value with a setter, so all writes flow
                    // back to the state held in this function.
                    AccountRouteContent(
                        server = server,
                        isAccountPage = isAccountPage,
                        destination = destination,
                        onNavigate = { navigate(it) },
                        onBack = { goBack() },
                        serverWorkId = serverWorkId,
                        onServerWorkIdChange = { serverWorkId = it },
                        communityWorkEntry = communityWorkEntry,
                        onCommunityWorkEntryChange = { communityWorkEntry = it },
                        serverCreatorId = serverCreatorId,
                        onServerCreatorIdChange = { serverCreatorId = it },
                        currentTab = currentTab,
                        onOpenMain = { openMain(it) },
                        creationOrigin = creationOrigin,
                        onCreationOriginChange = { creationOrigin = it },
                        selectedSpecJson = selectedSpecJson,
                        onSelectedSpecJsonChange = { selectedSpecJson = it },
                        selectedCreationMode = selectedCreationMode,
                        onSelectedCreationModeChange = { selectedCreationMode = it },
                        selectedTemplatePrompt = selectedTemplatePrompt,
                        onSelectedTemplatePromptChange = { selectedTemplatePrompt = it },
                        selectedTaskId = selectedTaskId,
                        onSelectedTaskIdChange = { selectedTaskId = it },
                        pageStateHolder = pageStateHolder,
                        selectedWorkId = selectedWorkId,
                        onSelectedWorkIdChange = { selectedWorkId = it },
                        publishFeedbackId = publishFeedbackId,
                        onPublishFeedbackIdChange = { publishFeedbackId = it },
                        publishFeedbackCloud = publishFeedbackCloud,
                        onPublishFeedbackCloudChange = { publishFeedbackCloud = it },
                        publishFeedbackSerial = publishFeedbackSerial,
                        onPublishFeedbackSerialChange = { publishFeedbackSerial = it },
                        showPublishFeedback = showPublishFeedback,
                        onShowPublishFeedbackChange = { showPublishFeedback = it },
                        creationStateHolder = creationStateHolder,
                        workspace = workspace,
                        selectedAuthor = selectedAuthor,
                        onSelectedAuthorChange = { selectedAuthor = it },
                        reportTarget = reportTarget,
                        onReportTargetChange = { reportTarget = it },
                        libraryManaging = libraryManaging,
                        onLibraryManagingChange = { libraryManaging = it },
                        publishAssetId = publishAssetId,
                        onPublishAssetIdChange = { publishAssetId = it },
                        isLoggedIn = isLoggedIn,
                        isPro = isPro,
                        membershipTier = membershipTier,
                        credits = credits,
                        selectedProfileSection = selectedProfileSection,
                        onSelectedProfileSectionChange = { selectedProfileSection = it },
                        selectedPolicySection = selectedPolicySection,
                        onSelectedPolicySectionChange = { selectedPolicySection = it },
                        selectedConnectionTab = selectedConnectionTab,
                        onSelectedConnectionTabChange = { selectedConnectionTab = it },
                        preferCarrierLogin = preferCarrierLogin,
                        scope = scope,
                        snackbarHostState = snackbarHostState,
                        selectedNoticeIndex = selectedNoticeIndex,
                        onSelectedNoticeIndexChange = { selectedNoticeIndex = it },
                        appScope = appScope,
                        virtual = virtual,
                        selectedSecurityAction = selectedSecurityAction,
                        onSelectedSecurityActionChange = { selectedSecurityAction = it },
                        checkoutPlanTitle = checkoutPlanTitle,
                        onCheckoutPlanTitleChange = { checkoutPlanTitle = it },
                        checkoutPrice = checkoutPrice,
                        onCheckoutPriceChange = { checkoutPrice = it },
                        checkoutId = checkoutId,
                        onCheckoutIdChange = { checkoutId = it },
                        localDemo = localDemo,
                        homeHasUnreadNotifications = homeHasUnreadNotifications,
                        onHomeHasUnreadNotificationsChange = { homeHasUnreadNotifications = it },
                        homeTemplateDetailOpen = homeTemplateDetailOpen,
                        onHomeTemplateDetailOpenChange = { homeTemplateDetailOpen = it },
                        inlineSubmissionCurrent = inlineSubmissionCurrent,
                        generationCost = generationCost,
                        onGenerationCostChange = { generationCost = it },
                        cloudSpecJson = cloudSpecJson,
                        onCloudSpecJsonChange = { cloudSpecJson = it },
                        cloudSpecContext = cloudSpecContext,
                        onCloudSpecContextChange = { cloudSpecContext = it },
                        creationContext = creationContext,
                        cloudSpecAttempt = cloudSpecAttempt,
                        onCloudSpecAttemptChange = { cloudSpecAttempt = it },
                    )
                }
                if (showPublishFeedback) {
                    // Keyed on the serial, so a new publish rebuilds the banner even while one is
                    // already showing.
                    key(publishFeedbackSerial) {
                        // If no asset matches the id, including a null id, the banner receives
                        // null.
                        val asset = workspace.assets.firstOrNull { it.id == publishFeedbackId }
                        PublishCompletionBanner(asset, publishFeedbackCloud, { showPublishFeedback = false })
                    }
                }
                // Composed last in the box, so it draws above the page and the banner.
                ShareFeedbackOverlay()
            }
        }
    }
}
