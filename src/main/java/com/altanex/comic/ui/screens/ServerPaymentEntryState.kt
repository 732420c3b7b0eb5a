/*
 * Holds the Compose-observable state of a payment entry screen and runs its work in coroutines
 * launched in the given scope. A payment journal entry is restored when the object is built, so a
 * pending order (request key, plan and provider) survives a restart. reload looks that order up on
 * the server, and finishOriginal completes the journal entry once the order is PAID or CLOSED.
 * reload also refreshes plans, capabilities and the session under a mutex, and it publishes to
 * content only while its generation is still current. verifyAccount runs before and after each
 * server call, so a changed login aborts the work.
 */
package com.altanex.comic.ui.screens

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.altanex.comic.data.PendingSubmissionStore
import com.altanex.comic.data.ServerSession
import com.altanex.comic.data.ServerSubscriptionFlow
import com.altanex.comic.model.PaymentStatusLabels

import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

class ServerPaymentEntryState(
    val context: Context,
    val server: ServerSession,
    val scope: CoroutineScope,
    val content: ServerMembershipContent,
    val orderPager: ServerPagedRows,
    val navigation: ServerPaymentNavigation,
    val accountKey: String,
    val initialCredits: Boolean
) {
    /**
     * origin and account key the journal entry. account is empty when the profile has no id, and
     * then nothing is restored.
     */
    val origin = server.baseUrl
    val account = server.profile?.optString("id").orEmpty()
    val journal = PendingSubmissionStore(context)
    val subscriptions = ServerSubscriptionFlow(server, journal)
    /**
     * restored is a Result. A journal record missing requestKey or planId, or naming a provider
     * other than WECHAT or ALIPAY, fails check, so restored holds that failure and pendingPayload
     * starts null.
     */
    val restored = runCatching {
        if (account.isBlank()) return@runCatching null
        journal.load("payment", origin, account)?.also { value ->
            val record = JSONObject(value)
            val provider = record.optString("provider")
            val saved = record.optString("requestKey").isNotBlank() &&
                record.optString("planId").isNotBlank() &&
                provider in listOf("WECHAT", "ALIPAY")
            check(saved) { "原订单记录异常，请保留应用数据并联系管理员" }
        }
    }
    /**
     * Holds the raw JSON text of the journaled order. originalOrder parses it again on every read.
     */
    var pendingPayload by mutableStateOf(restored.getOrNull())
    val originalOrder: JSONObject? get() = pendingPayload?.let(::JSONObject)
    /**
     * True while either a journaled payload or a server order id is held, and choose then keeps
     * the current requestKey.
     */
    val hasPending: Boolean get() = pendingPayload != null || pendingId.isNotBlank()
    val pendingCloseInProgress: Boolean get() = hasPending &&
        pendingRecord?.optString("close_state") in listOf("REQUESTED", "DISPATCHING", "UNKNOWN")
    var showPayment by mutableStateOf(false)
    /**
     * The agreement starts checked only when a restored order exists.
     */
    var agreed by mutableStateOf(originalOrder != null)
    var agreedSnapshot by mutableStateOf("")
    /**
     * A restored order keeps its journaled key, so a repeated submission maps to the same server
     * order; otherwise a new UUID is used.
     */
    var requestKey by mutableStateOf(originalOrder?.optString("requestKey") ?: UUID.randomUUID().toString())
    var pendingId by mutableStateOf("")
    var pendingRecord by mutableStateOf<JSONObject?>(null)
    var busy by mutableStateOf(false)
    var loading by mutableStateOf(true)
    var message by mutableStateOf("")
    var freshForEntry by mutableStateOf(false)
    var refreshEpoch by mutableIntStateOf(0)
    private val reloadMutex = Mutex()
    /**
     * Counts reload calls that are waiting for or holding the mutex.
     */
    private var queuedReloads by mutableIntStateOf(0)
    var refreshError by mutableStateOf("")
    var lookupRecord by mutableStateOf<JSONObject?>(null)
    var subscriptionQuote by mutableStateOf<JSONObject?>(null)
    var subscriptionAgreed by mutableStateOf(false)
    var subscriptionReadError by mutableStateOf("")
    /**
     * These delegate to navigation properties, so their values live in navigation rather than in
     * this object.
     */
    var showSubscriptions by navigation::showSubscriptions
    var showOrders by navigation::showOrders
    var showCreditDetails by navigation::showCreditDetails
    var choosingMembershipPlan by navigation::choosingMembershipPlan
    var managementOwner by navigation::managementOwner
    var policySection by navigation::policySection
    var lookupId by navigation::lookupId

    fun verifyAccount() {
        // accountKey must equal baseUrl, profile id and readCacheEpoch joined by NUL characters. A
        // change in server, user or cache epoch makes check throw IllegalStateException.
        val current = server.loggedIn &&
            accountKey == server.baseUrl + "\u0000" + server.profile?.optString("id").orEmpty() + "\u0000" + server.readCacheEpoch
        check(current) { "登录账号已改变，请重新操作" }
    }

    suspend fun accountRequest(
        path: String,
        method: String = "GET",
        body: JSONObject? = null
    ): String {
        verifyAccount()
        // The second check keeps a reply fetched for a previous account from being used.
        return server.request(path, method, body).also { verifyAccount() }
    }

    fun action(block: suspend ServerPaymentEntryState.() -> Unit) {
        // A second call while a block runs is dropped, not queued.
        if (busy) return
        busy = true
        message = ""
        scope.launch {
            try {
                verifyAccount()
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message = error.message ?: "暂未确认，请稍后重试"
            } finally {
                busy = false
            }
        }
    }

    fun finishOriginal(record: JSONObject): Boolean {
        // record must be the order currently held. An unrelated record returns false without
        // changing state.
        if (pendingId.isBlank() || record.optString("id") != pendingId) return false
        pendingRecord = record
        // pendingRecord is updated even for statuses that are not final, so pendingCloseInProgress
        // sees close_state.
        if (record.optString("status") !in listOf("PAID", "CLOSED")) return false
        verifyAccount()
        // The journal entry is completed before the payload is cleared, and a new requestKey
        // starts the next order.
        pendingPayload?.let { journal.complete("payment", origin, account, it) }
        pendingPayload = null
        pendingId = ""
        pendingRecord = null
        requestKey = UUID.randomUUID().toString()
        agreed = false
        showPayment = false
        message = ""
        return true
    }

    suspend fun reconcileOriginal(): Boolean {
        val payload = pendingPayload ?: return false
        val original = JSONObject(payload)
        val query = URLEncoder.encode(original.getString("requestKey"), "UTF-8")
        val response = JSONObject(accountRequest("/api/client/payments/by-request?requestKey=$query"))
        // If the order is not found, this returns false and the journaled payload stays pending.
        if (!response.getBoolean("found")) return false
        val payment = response.getJSONObject("payment")
        val id = payment.optString("id")
        // A mismatched id format, user, plan or provider throws instead of adopting another order.
        check(PaymentStatusLabels.validOrderId(id) && payment.optString("user_id") == account &&
            payment.optString("plan_id") == original.getString("planId") &&
            payment.optString("provider") == original.getString("provider")) { "原订单回执不匹配，请保留记录并联系管理员" }
        // If pendingPayload changed while the request was in flight, the result is discarded.
        if (pendingPayload != payload) return false
        pendingId = payment.getString("id")
        // Returns true only for PAID. A CLOSED order is finished but returns false, so reload
        // skips the extra access refresh.
        return finishOriginal(payment) && payment.optString("status") == "PAID"
    }

    /**
     * Loads run one at a time under [reloadMutex]. Each load advances [refreshEpoch], and results of a
     * superseded generation are not published. Plans, access and the original order are read independently.
     */
    suspend fun reload(refreshOrders: Boolean = true) {
        verifyAccount()
        // The call is counted before it waits for the mutex, so loading rises at once even for
        // queued calls.
        queuedReloads += 1
        loading = true
        freshForEntry = false
        try {
            reloadMutex.withLock {
                verifyAccount()
                refreshEpoch += 1
                // Results are published only while refreshEpoch still equals this generation. Any
                // later increment suppresses them.
                val generation = refreshEpoch
                freshForEntry = false
                refreshError = ""
                // A supervisorScope keeps one failed read from cancelling the others, and read
                // wraps each outcome in a Result.
                supervisorScope {
                    val plan = async {
                        read(generation, invalidate = true) {
                            server.capabilities()
                            verifyAccount()
                            // Parsing the string makes a separate copy, so later changes to
                            // server.capabilities do not alter this snapshot.
                            val capabilities = JSONObject(server.capabilities.toString())
                            // Both flags must be real Booleans. A missing flag or a string value
                            // fails the plan read.
                            check(capabilities.opt("wechatPay") is Boolean &&
                                capabilities.opt("alipay") is Boolean) { "支付方式暂未确认，请重试" }
                            JSONArray(accountRequest("/api/client/plans")) to capabilities
                        }
                    }
                    val session = async {
                        read(generation, invalidate = true) {
                            server.refresh()
                            verifyAccount()
                        }
                    }
                    val original = async {
                        read(generation) { reconcileOriginal() }
                    }
                    // Order paging runs in this coroutine while the three async reads proceed.
                    if (refreshOrders) orderPager.refresh()
                    val planSnapshot = plan.await()
                    val sessionSnapshot = session.await()
                    if (generation == refreshEpoch) {
                        // A plan error takes precedence over a session error for refreshError.
                        val snapshotError = planSnapshot.exceptionOrNull()
                            ?: sessionSnapshot.exceptionOrNull()
                        if (snapshotError != null) {
                            if (planSnapshot.exceptionOrNull()?.invalidatesReadSnapshot() == true) {
                                content.invalidate()
                            } else if (sessionSnapshot.exceptionOrNull()?.invalidatesReadSnapshot() == true) {
                                content.invalidate()
                            }
                            refreshError = snapshotError.message ?: "方案暂未更新，请重试"
                        } else {
                            // Plans are published only when both the plan read and the session
                            // read succeeded.
                            verifyAccount()
                            val (plans, capabilities) = planSnapshot.getOrThrow()
                            content.publish(plans, capabilities)
                            freshForEntry = true
                        }
                    }
                    // A failure of the original order goes to message rather than refreshError.
                    original.await().onFailure { error ->
                        if (generation == refreshEpoch) {
                            message = error.message ?: "原订单暂未确认，请稍后重试"
                        }
                    }
                    if (original.await().getOrNull() != true || generation != refreshEpoch) {
                        return@supervisorScope
                    }
                    // Access is refreshed again only after the original order is confirmed as paid.
                    read(generation, invalidate = true) { server.refresh(); verifyAccount() }
                        .onFailure { error ->
                            freshForEntry = false
                            refreshError = error.message ?: "到账权益暂未更新，请重试"
                        }
                }
            }
        } finally {
            queuedReloads -= 1
            // With two overlapping calls the count goes 2 to 1 to 0, and loading stays true until
            // the second call finishes.
            loading = queuedReloads > 0
        }
    }

    /**
     * Turns failures into a Result and rethrows cancellation. When invalidate is set and the
     * generation is current, an error for which invalidatesReadSnapshot is true clears content and
     * freshForEntry.
     */
    private suspend fun <T> read(
        generation: Int,
        invalidate: Boolean = false,
        block: suspend () -> T
    ): Result<T> = try {
        Result.success(block())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (invalidate && generation == refreshEpoch && error.invalidatesReadSnapshot()) {
            content.invalidate()
            freshForEntry = false
        }
        Result.failure(error)
    }

    fun refreshAfterPaid() {
        // UNDISPATCHED runs reload at once up to its first suspension, so the queue count and
        // loading rise before this returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                reload(refreshOrders = false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message = error.message ?: "到账权益暂未更新，请重试"
            }
        }
    }

    /**
     * Once block has run, a state with no pending order resets the agreement and takes a new
     * requestKey. A changed choice is then not submitted under an old key or an old agreement.
     */
    fun choose(block: () -> Unit) {
        if (busy) return
        block()
        if (!hasPending) {
            agreed = false
            requestKey = UUID.randomUUID().toString()
        }
    }
}
