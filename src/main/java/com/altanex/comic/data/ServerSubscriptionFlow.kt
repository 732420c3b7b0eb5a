/*
 * Runs an auto-renew subscription signing flow against a server session and exposes its progress
 * as Compose state for the plan catalog, the known records, a pending request body and an error
 * message. A signing request is written to the journal before it is posted. It is cleared only
 * when a validated record comes back or the server rejects it with a client error, so an
 * interrupted attempt survives as pendingBody for recover and recoverOriginal. Every server call
 * goes through request, which checks that the session still has the origin, account and cache
 * epoch captured at construction. Responses pass validateRecord and validateContract before
 * replace stores them. refresh drops its snapshot if a write landed meanwhile. The expected order
 * is refresh, then quote, then purchase, which hands the record to issue and the SDK callback;
 * resume re-enters issue for an existing record.
 */
package com.altanex.comic.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class ServerSubscriptionFlow(
    private val server: ServerSession,
    private val journal: PendingSubmissionStore,
) {
    private val origin = server.baseUrl
    /**
     * Blank when there is no profile or it has no id; init then skips the journal and leaves
     * pendingBody null.
     */
    private val account = server.profile?.optString("id").orEmpty()
    private val epoch = server.readCacheEpoch
    var options by mutableStateOf<JSONObject?>(null)
        private set
    var records by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var pendingBody by mutableStateOf<String?>(null)
        private set
    var error by mutableStateOf("")
        private set
    var latestId by mutableStateOf("")
        private set
    var catalogReady by mutableStateOf(false)
        private set

    /**
     * Incremented by every replace; refresh compares it before and after loading to detect a write
     * that happened in between.
     */
    private var writeRevision = 0

    /**
     * A journaled body that fails the shape check or JSON parsing sets error instead of
     * pendingBody, and a non-blank error blocks quote and purchase until a new instance is
     * created.
     */
    init {
        runCatching {
            if (account.isBlank()) return@runCatching null
            journal.load("subscription", origin, account)?.also { body ->
                val application = JSONObject(body)
                check(
                    application.optString("planId").isNotBlank() &&
                        application.optString("requestKey").isNotBlank() &&
                        Regex("[a-f0-9]{64}").matches(application.optString("consentHash")) &&
                        application.optBoolean("agreed"),
                ) { "原签约记录异常，请保留数据并核对" }
            }
        }.onSuccess { pendingBody = it }
            .onFailure { error = it.message ?: "原签约记录暂不可读取" }
    }

    /**
     * Throws if the login, base URL, profile id or cache epoch differ from the values captured at
     * construction.
     */
    fun verifyOwner() {
        check(
            server.loggedIn && server.baseUrl == origin &&
                server.profile?.optString("id") == account && server.readCacheEpoch == epoch,
        ) { "登录账号已改变，请重新核对原签约" }
    }

    /**
     * Checks before and after the call, so a response that arrives after an account switch is
     * discarded by throwing rather than applied.
     */
    private suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): String {
        verifyOwner()
        return server.request(path, method, body).also { verifyOwner() }
    }

    /**
     * getJSONObject throws if any element is not an object, so a malformed list fails the whole
     * call.
     */
    private fun array(value: JSONArray) = (0 until value.length()).map { value.getJSONObject(it) }

    fun available(planId: String) = catalogReady && options?.optBoolean("available") == true &&
        options?.optJSONArray("plans")?.let { plans -> array(plans).any { it.optString("id") == planId } } == true

    /**
     * Any record that is not CANCELLED blocks a new purchase. A CANCELLED record still blocks
     * while any of its cycles is in a non-final state; for example, one PROCESSING cycle is
     * enough.
     */
    val hasBlockingRecord get() = records.any { record ->
        record.optString("state") != "CANCELLED" || record.optJSONArray("cycles")?.let { cycles ->
            array(cycles).any { cycle ->
                cycle.optString("state") in
                    setOf("WAITING_INITIAL", "PLANNED", "DISPATCHING", "PROCESSING", "UNKNOWN")
            }
        } == true
    }

    suspend fun refresh() {
        verifyOwner()
        // Stays false if any step below throws or the snapshot is discarded, so available returns
        // false until a complete refresh succeeds.
        catalogReady = false
        val revision = writeRevision
        try {
            val option = JSONObject(request("/api/client/subscription-options"))
            check(
                option.opt("available") is Boolean &&
                    option.optString("provider") == "ALIPAY" &&
                    option.opt("plans") is JSONArray,
            ) { "自动续费通道暂未确认" }
            val current = JSONArray(request("/api/client/subscriptions")).let(::array)
                .map(::validateRecord)
            // A purchase, sync or cancel finished while this refresh was loading, so the older
            // list must not overwrite the newer record.
            if (revision != writeRevision) return
            options = option
            records = current
            catalogReady = true
            // Runs only after a fresh snapshot is installed, so a recovered record is merged into
            // current data.
            recover()
        } catch (exception: ServerHttpException) {
            // A 404 marks the channel unavailable with no plans; records are left untouched and
            // catalogReady stays false.
            if (exception.status == 404) {
                options = JSONObject().put("available", false).put("provider", "ALIPAY")
                    .put("plans", JSONArray())
            } else {
                throw exception
            }
        }
    }

    /**
     * Looks up the journaled request by its requestKey. found=false returns null but keeps
     * pendingBody, leaving recoverOriginal free to resend; a found record must match the journaled
     * plan before the journal entry is completed.
     */
    suspend fun recover(): JSONObject? {
        val body = pendingBody ?: return null
        val application = JSONObject(body)
        val response = JSONObject(
            request(
                "/api/client/subscriptions/by-request?requestKey=" +
                    URLEncoder.encode(application.getString("requestKey"), "UTF-8"),
            ),
        )
        check(response.opt("found") is Boolean) { "原签约回执未确认" }
        if (!response.getBoolean("found")) return null
        val record = validateRecord(response.getJSONObject("subscription"))
        check(record.getString("plan_id") == application.getString("planId")) { "原签约方案不一致" }
        replace(record)
        journal.complete("subscription", origin, account, body)
        pendingBody = null
        latestId = record.getString("id")
        return record
    }

    /**
     * When the lookup finds nothing, this posts the exact journaled body again, reusing its
     * requestKey rather than generating a new one.
     */
    suspend fun recoverOriginal(): JSONObject? {
        recover()?.let { return it }
        val body = pendingBody ?: return null
        val application = JSONObject(body)
        val record = validateRecord(JSONObject(request("/api/client/subscriptions", "POST", application)))
        check(record.getString("plan_id") == application.getString("planId")) { "原签约方案不一致" }
        replace(record)
        journal.complete("subscription", origin, account, body)
        pendingBody = null
        latestId = record.getString("id")
        return record
    }

    /**
     * Preconditions are checked in order: load error, then an unresolved or blocking agreement,
     * then catalog availability, so the earliest problem supplies the message.
     */
    suspend fun quote(planId: String): JSONObject {
        check(error.isBlank()) { error }
        check(pendingBody == null && !hasBlockingRecord) { "请先核对或取消原自动续费协议" }
        check(available(planId)) { "自动续费通道暂未开放" }
        val quote = JSONObject(
            request("/api/client/subscriptions/quote?planId=" + URLEncoder.encode(planId, "UTF-8")),
        )
        check(
            quote.optString("purchaseRoute") == "ALIPAY_SIGN_AND_PAY" &&
                Regex("[a-f0-9]{64}").matches(quote.optString("consentHash")),
        ) { "签约报价未确认" }
        validateContract(quote.getJSONObject("contract"))
        // Parsed only so that a malformed timestamp throws; the value itself is not kept.
        Instant.parse(quote.getString("firstRenewalAt"))
        val contract = quote.getJSONObject("contract")
        check(contract.getString("planId") == planId) { "签约报价方案不一致" }
        return quote
    }

    suspend fun purchase(quote: JSONObject, sdk: suspend (String) -> String): String {
        verifyOwner()
        check(error.isBlank() && pendingBody == null && !hasBlockingRecord) { "请先核对原签约" }
        val contract = validateContract(quote.getJSONObject("contract"))
        val body = JSONObject()
            .put("planId", contract.getString("planId"))
            .put("requestKey", UUID.randomUUID().toString())
            .put("consentHash", quote.getString("consentHash"))
            .put("agreed", true)
            .toString()
        // The journal entry and pendingBody are written before the POST, so a crash or lost
        // response can later be resolved by requestKey instead of signing twice.
        journal.retain("subscription", origin, account, body)
        pendingBody = body
        val record = try {
            validateRecord(JSONObject(request("/api/client/subscriptions", "POST", JSONObject(body))))
        } catch (exception: ServerHttpException) {
            // A 4xx other than 408 is treated as a definite rejection and clears the journal. 5xx,
            // 408 and non-HTTP failures keep it for recovery.
            if (exception.status in 400..499 && exception.status != 408) {
                journal.complete("subscription", origin, account, body)
                pendingBody = null
            }
            throw exception
        }
        // If these receipt checks fail, the journal entry and pendingBody remain, and the record
        // is left to recover.
        check(record.getString("plan_id") == contract.getString("planId")) { "签约回执方案不匹配" }
        check(sameContract(contract, record.getJSONObject("contract"))) { "签约回执已变化，请查询原协议" }
        // Compares calendar days at UTC+8, not instants. For example, 15:00Z and 16:30Z on the
        // same UTC day become 23:00 and 00:30 local time and fail, while two times within one
        // local day pass.
        check(
            Instant.parse(quote.getString("firstRenewalAt")).atZone(ZoneId.of("Asia/Shanghai"))
                .toLocalDate() == Instant.parse(record.getJSONObject("contract").getString("firstRenewalAt"))
                .atZone(ZoneId.of("Asia/Shanghai")).toLocalDate(),
        ) { "签约日期已变化，请重新核对原协议" }
        replace(record)
        latestId = record.getString("id")
        // The journal is completed only after the record is stored and latestId set.
        journal.complete("subscription", origin, account, body)
        pendingBody = null
        return issue(record, sdk)
    }

    /**
     * Refetches the record so issue works on current server state, and rejects it if any
     * originally known contract field has changed.
     */
    suspend fun resume(record: JSONObject, sdk: suspend (String) -> String): String {
        val current = validateRecord(JSONObject(request("/api/client/subscriptions/" + record.getString("id"))))
        replace(current)
        val original = record.getJSONObject("contract")
        val refreshed = current.getJSONObject("contract")
        check(sameContract(original, refreshed)) { "原协议内容已改变，请重新核对" }
        return issue(current, sdk)
    }

    /**
     * Only a record whose sign_state is READY and whose state is WAITING_INITIAL_PAYMENT can be
     * issued; anything else may already have been dispatched.
     */
    private suspend fun issue(record: JSONObject, sdk: suspend (String) -> String): String {
        check(
            record.optString("sign_state") == "READY" &&
                record.optString("state") == "WAITING_INITIAL_PAYMENT",
        ) { "原签约已经派发，请查询原签约，不重复付款" }
        val id = record.getString("id")
        // The local copy is marked UNKNOWN before asking for payment parameters. If the request
        // throws, a second issue on that local copy fails the READY check, and resume must refetch
        // the record.
        replace(JSONObject(record.toString()).put("sign_state", "UNKNOWN"))
        val payment = JSONObject(request("/api/client/subscriptions/$id/sign-payment", "POST"))
        // The payment must name the same subscription and initial payment id as the record and
        // carry a non-empty orderInfo for the SDK.
        check(
            payment.optString("provider") == "ALIPAY" &&
                payment.optString("subscriptionId") == id &&
                payment.optString("paymentId") == record.optString("initial_payment_id") &&
                payment.optString("orderInfo").isNotBlank(),
        ) { "原签约支付参数不匹配，请核对" }
        verifyOwner()
        // Marked ISSUED before handing off to the SDK, so even an interrupted SDK call leaves the
        // record visibly dispatched.
        replace(JSONObject(record.toString()).put("sign_state", "ISSUED"))
        // The record is synced after the SDK call whether it succeeded or not; sync failures are ignored.
        val result = try {
            sdk(payment.getString("orderInfo")).also { verifyOwner() }
        } catch (exception: Throwable) {
            try {
                sync(id)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
            }
            throw exception
        }
        try {
            sync(id)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
        }
        return result
    }

    /**
     * The returned record must carry the requested id before it replaces the stored one.
     */
    suspend fun sync(id: String): JSONObject {
        val record = validateRecord(
            JSONObject(request("/api/client/subscriptions/$id/sync", "POST")),
        )
        check(record.getString("id") == id) { "原签约回执不匹配" }
        replace(record)
        return record
    }

    /**
     * The caller supplies the cancel requestKey; the fixed confirmation phrase is sent with every
     * request.
     */
    suspend fun cancel(id: String, key: String): JSONObject {
        val record = validateRecord(
            JSONObject(
                request(
                    "/api/client/subscriptions/$id/cancel",
                    "POST",
                    JSONObject().put("requestKey", key).put("confirmation", "确认取消自动续费"),
                ),
            ),
        )
        check(record.getString("id") == id) { "原退订回执不匹配" }
        replace(record)
        return record
    }

    /**
     * Moves the record to the front of the list and drops any older entry with the same id, so ids
     * stay unique in records.
     */
    /**
     * Called after the payment client reports a paid signing. The client's [view] and [memberKey]
     * are not taken as proof: the records are re-read from the server and the flow itself is
     * returned, so only the server's record states decide what the caller sees.
     */
    suspend fun commit(view: String, memberKey: String): ServerSubscriptionFlow {
        refresh()
        return this
    }

    /**
     * Called when the payment client did not finish a signing [payload]. Nothing is kept for it on
     * this side; the records are re-read so the server's state of the contract is shown.
     */
    suspend fun cancelPending(payload: JSONObject) {
        refresh()
    }

    private fun replace(record: JSONObject) {
        writeRevision += 1
        records = listOf(record) + records.filterNot { it.optString("id") == record.getString("id") }
    }

    companion object {
        /**
         * Only keys present in expected are compared, so extra fields in actual are ignored.
         * canonical sorts object keys, so key order does not matter, but array order does. Leaf
         * values are compared by toString, so 1 and 1.0 count as different.
         */
        private fun sameContract(expected: JSONObject, actual: JSONObject): Boolean {
            fun canonical(value: Any?): String = when (value) {
                is JSONObject -> value.keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}") {
                    JSONObject.quote(it) + ":" + canonical(value.get(it))
                }
                is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]") {
                    canonical(value.get(it))
                }
                else -> value.toString()
            }
            return expected.keys().asSequence().all {
                actual.has(it) && canonical(expected.get(it)) == canonical(actual.get(it))
            }
        }

        /**
         * Every numeric field must be a whole number: 9.5 fails because 9.5 != 9.0. amountCents
         * must be at least 1, and creditAmount and planVersion at least 0.
         */
        fun validateContract(contract: JSONObject): JSONObject {
            check(
                contract.optString("planId").isNotBlank() &&
                    contract.optString("tier") in setOf("GOLD", "PLATINUM", "DIAMOND", "BLACK") &&
                    contract.optString("title").isNotBlank(),
            ) { "签约方案信息不完整" }
            for (field in listOf("amountCents", "creditAmount", "planVersion")) {
                // A missing field or a non-numeric value such as the string "100" fails here.
                val number = contract.opt(field) as? Number ?: error("签约价格信息不完整")
                check(
                    number.toDouble().isFinite() &&
                        number.toDouble() == number.toLong().toDouble() &&
                        number.toLong() >= if (field == "amountCents") 1L else 0L,
                ) { "签约金额或权益异常" }
            }
            // Only 30 DAY or 1 MONTH periods pass; optString turns a numeric 30 into "30", so
            // either JSON type matches.
            check(
                (contract.optString("periodType") == "DAY" && contract.optString("period") == "30") ||
                    (contract.optString("periodType") == "MONTH" && contract.optString("period") == "1"),
            ) { "签约周期尚未支持" }
            return contract
        }

        /**
         * Both ids must be 32 lowercase hex characters, the state must be known, and both contract
         * timestamps must parse. The contract planId must equal the record's plan_id.
         */
        fun validateRecord(record: JSONObject): JSONObject {
            check(Regex("[a-f0-9]{32}").matches(record.optString("id"))) { "原签约编号异常" }
            check(Regex("[a-f0-9]{32}").matches(record.optString("initial_payment_id"))) { "原签约编号异常" }
            check(
                record.optString("state") in setOf("WAITING_INITIAL_PAYMENT", "ACTIVE", "PAUSED", "CANCELLING", "CANCELLED") &&
                    record.opt("cycles") is JSONArray,
            ) { "原签约状态暂未确认" }
            val contract = validateContract(record.getJSONObject("contract"))
            Instant.parse(contract.getString("firstPeriodStart"))
            Instant.parse(contract.getString("firstRenewalAt"))
            check(contract.getString("planId") == record.optString("plan_id")) { "原签约方案不一致" }
            return record
        }
    }
}
