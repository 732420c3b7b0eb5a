/*
 * Keeps a simulated user account on the device in a SharedPreferences file: login by phone code,
 * profile text, virtual credits, generation tasks, a ledger and notices. Each public field is
 * Compose state, loaded once in init and changed only through the methods here, so screens that
 * read it recompose. Nearly every change ends in save(), which rewrites the whole state to
 * preferences in one edit. The code cooldown is the exception, written as soon as it changes.
 * refresh() must be called repeatedly to move submitted tasks out of the processing state.
 */
package com.altanex.comic.model

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.altanex.comic.DeveloperAccess
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class VirtualSession(context: Context, name: String = "virtual_session_v1") {
    /**
     * The application context is used, so the single shared instance does not hold on to an
     * activity.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
    var loggedIn by mutableStateOf(prefs.getBoolean("loggedIn", false)); private set
    var phone by mutableStateOf(prefs.getString("phone", "").orEmpty()); private set
    var tier by mutableStateOf(prefs.getString("tier", "").orEmpty()); private set
    /**
     * A new profile starts with 88 credits when no value has been stored.
     */
    var credits by mutableIntStateOf(prefs.getInt("credits", 88)); private set
    var nickname by mutableStateOf(prefs.getString("nickname", "用户12902").orEmpty()); private set
    var bio by mutableStateOf(prefs.getString("bio", "既然相遇就点个赞吧～").orEmpty()); private set
    var avatar by mutableStateOf(prefs.getString("avatar", "").orEmpty()); private set
    var background by mutableStateOf(prefs.getString("background", "").orEmpty()); private set
    var tasks by mutableStateOf<List<VirtualTask>>(emptyList()); private set
    var ledger by mutableStateOf<List<VirtualEntry>>(emptyList()); private set
    var notices by mutableStateOf<List<VirtualNotice>>(emptyList()); private set
    var settings by mutableStateOf<Map<String, String>>(emptyMap()); private set
    /**
     * The hot-search chip chosen on the search screen; "全部" means no chip is chosen. It lives only
     * in memory, so a new process starts unfiltered.
     */
    var selectedTag by mutableStateOf("全部")
    /**
     * Purchase ids already applied, so that a purchase repeated with the same id credits only
     * once.
     */
    private var consumed: Set<String> = emptySet()
    /**
     * The requested phone and the request time back both the 60-second resend cooldown and the
     * 5-minute code validity.
     */
    private var codePhone = prefs.getString("codePhone", "").orEmpty()
    private var codeTime = prefs.getLong("codeTime", 0)

    init {
        val taskArray = readJsonArray("tasks")
        // A stored task without a fail flag loads with fail false, because optBoolean defaults to
        // false.
        tasks = (0 until taskArray.length()).map { i -> val o = taskArray.getJSONObject(i); val outputArray = o.getJSONArray("outputs"); VirtualTask(o.getString("id"), GenerationSpec.read(o.getJSONObject("spec")), o.getLong("started"), o.getString("state"), (0 until outputArray.length()).map { outputArray.getInt(it) }, o.optBoolean("fail")) }
        val ledgerArray = readJsonArray("ledger")
        ledger = (0 until ledgerArray.length()).map { i -> val o = ledgerArray.getJSONObject(i); VirtualEntry(o.getString("id"), o.getString("title"), o.getInt("amount"), o.getLong("time")) }
        val noticeArray = readJsonArray("notices")
        notices = (0 until noticeArray.length()).map { i -> val o = noticeArray.getJSONObject(i); VirtualNotice(o.getString("id"), o.getString("title"), o.getString("body"), o.getLong("time"), o.optBoolean("read")) }
        // The set is copied because a set returned by getStringSet must not be modified in place.
        consumed = prefs.getStringSet("consumed", emptySet())!!.toSet()
        // Unparseable settings JSON falls back to an empty map instead of stopping construction.
        val settingsJson = runCatching { JSONObject(prefs.getString("settings", "{}") ?: "{}") }.getOrElse { JSONObject() }
        settings = settingsJson.keys().asSequence().associateWith { settingsJson.getString(it) }
    }

    /**
     * Returns null on success or a message to show. Example: asking for the same number at 0 ms
     * and again at 30,000 ms is refused, while a different number is accepted at once.
     */
    fun sendCode(number: String, now: Long = System.currentTimeMillis()): String? {
        if (!DeveloperAccess.enabled) return "暂时无法登录，请稍后重试"
        if (!Regex("^1[3-9][0-9]{9}$").matches(number)) return "请输入正确的11位手机号码"
        if (number == codePhone && now - codeTime < 60_000) return "请在60秒后重试"
        codePhone = number; codeTime = now
        prefs.edit().putString("codePhone", number).putLong("codeTime", now).apply(); return null
    }
    fun login(number: String, code: String, agreed: Boolean, now: Long = System.currentTimeMillis()): String? {
        if (!DeveloperAccess.enabled) return "暂时无法登录，请稍后重试"
        if (!agreed) return "请阅读并同意用户协议和隐私政策"
        // A code is valid for exactly 300,000 ms inclusive, and codeTime 0 means no code was ever
        // requested.
        if (number != codePhone || now - codeTime > 5 * 60_000 || codeTime == 0L) return "请先获取验证码，验证码有效期5分钟"
        // Simulated verification accepts a single fixed code
        if (code != "123456") return "验证码错误，请重新输入"
        // The pending code is cleared so the same request cannot log in twice.
        loggedIn = true; phone = number; codePhone = ""; codeTime = 0
        prefs.edit().remove("codePhone").remove("codeTime").apply(); save(); return null
    }
    /**
     * Only the flag is cleared; phone, credits, tasks and notices stay stored.
     */
    fun logout() { loggedIn = false; save() }
    /**
     * A phone number that is already valid is kept; otherwise a placeholder number is set.
     */
    fun loginDemoOneClick(agreed: Boolean): String? { if (!DeveloperAccess.enabled) return "暂时无法登录，请稍后重试"; if (!agreed) return "请阅读并同意用户协议和隐私政策"; loggedIn = true; if (!Regex("^1[3-9][0-9]{9}$").matches(phone)) phone = "13000000000"; save(); return null }
    fun saveProfile(name: String, intro: String, avatarUri: String, backgroundUri: String): Boolean {
        // Validation is passed the current nickname and bio as well as the new text; on false
        // nothing changes.
        if (!ProfileTextRules.canSave(name, intro, nickname, bio)) return false
        nickname = name.trim(); bio = intro.trim(); avatar = avatarUri; background = backgroundUri; save(); return true
    }
    /**
     * The map is replaced rather than mutated, so Compose sees a new value.
     */
    fun setting(key: String, value: String) { settings = settings + (key to value); save() }
    /**
     * A negative amount throws from require. A repeated id returns false before anything changes,
     * and the ledger entry reuses the purchase id.
     */
    fun purchase(id: String, title: String, amount: Int, newTier: String? = null): Boolean {
        require(amount >= 0)
        if (id in consumed) return false
        DeveloperAccess.requireEnabled(); consumed = consumed + id; if (newTier != null) tier = MembershipCatalog.normalize(newTier); credits += amount; entry(id, title, amount); notice("虚拟支付成功", "$title，到账 $amount 虚拟算力，未扣真实款项。"); save(); return true
    }
    /** A claimed task reward: the credits and a ledger entry, without a payment notice. */
    fun reward(title: String, amount: Int) { require(amount >= 0); DeveloperAccess.requireEnabled(); credits += amount; entry(java.util.UUID.randomUUID().toString(), title, amount); save() }
    fun submit(spec: GenerationSpec, id: String = java.util.UUID.randomUUID().toString(), simulateFailure: Boolean = false): String {
        // Resubmitting an existing id returns it without charging again, so a retry is idempotent.
        tasks.firstOrNull { it.id == id }?.let { return it.id }
        DeveloperAccess.requireEnabled()
        // Each failed require throws IllegalArgumentException with the message shown.
        require(loggedIn) { "请先虚拟登录" }; require(spec.cost > 0 && credits >= spec.cost) { "算力值不足" }
        require(spec.count in 1..9 && spec.prompt.length <= 5000)
        require(CreationRules.canGenerate(spec.mode, spec.prompt, spec.references.size)) { "请补全创作素材或描述" }
        // Credits are charged before the task exists. For example, with 88 credits and a cost of
        // 10 the balance becomes 78 and a -10 entry keyed "task:<id>" is added.
        credits -= spec.cost; entry("task:$id", "虚拟生成", -spec.cost); tasks = tasks + VirtualTask(id, spec, System.currentTimeMillis(), fail = simulateFailure); save(); return id
    }
    fun refresh(workspace: LocalWorkspace, now: Long = System.currentTimeMillis()) {
        var changed = false
        // A task settles once it is still processing and at least 4,000 ms old; every other task
        // passes through unchanged.
        tasks = tasks.map { task ->
            if (task.state != "处理中" || now - task.started < 4_000) return@map task
            changed = true
            if (task.fail) {
                // A failed task refunds its full cost under "refund:<id>". This notice is posted
                // whatever the notifications setting is.
                credits += task.spec.cost; entry("refund:${task.id}", "生成失败退回", task.spec.cost); notice("虚拟生成失败", "模拟异常，已退回 ${task.spec.cost} 算力，可重新生成。")
                task.copy(state = "失败")
            } else {
                val outputs = workspace.completeVirtualTask(task.id, task.spec)
                // Only the exact string "false" turns notifications off, so a missing setting
                // means on.
                if (settings["notifications"] != "false") notice("虚拟生成完成", "已保存 ${outputs.size} 个示例素材到创作库。")
                task.copy(state = "已完成", outputs = outputs)
            }
        }
        // Nothing is written when no task settled, so frequent polling costs nothing.
        if (changed) save()
    }
    fun receipt(kind: String, target: String, body: String, attachments: List<String>): String {
        DeveloperAccess.requireEnabled()
        // The receipt number is "V-" followed by the first 8 characters of a random UUID.
        val no = "V-${java.util.UUID.randomUUID().toString().take(8)}"; notice("$kind 已模拟受理", "编号 $no\n对象：$target\n$body\n附件：${attachments.size} 张（仅本机记录）")
        // The receipt body is stored under its own key, apart from the state that save() writes.
        prefs.edit().putString("receipt:$no", JSONObject().put("kind", kind).put("target", target).put("body", body).put("attachments", JSONArray(attachments)).toString()).apply(); save(); return no
    }
    /**
     * Sample artworks for the offline demo. Searching (searchPreferred) looks through all of them;
     * otherwise only those whose tag equals selectedTag are kept, unless no chip is chosen. The
     * controller is the caller's locale controller; the samples have one language, so it does not
     * change the list.
     */
    fun visibleArtworks(controller: Any?, searchPreferred: Boolean = false): List<Artwork> =
        if (searchPreferred || selectedTag == "全部") demoArtworks else demoArtworks.filter { it.tag == selectedTag }
    /**
     * Developer tool: sets the offline demo up afresh, as on a first run. Credits return to 88 and
     * tasks, ledger, notices and applied purchases are cleared; sign-in, profile and settings stay.
     */
    fun setup() {
        DeveloperAccess.requireEnabled()
        credits = 88; tasks = emptyList(); ledger = emptyList(); notices = emptyList(); consumed = emptySet(); save()
    }
    fun markRead(id: String) { notices = notices.map { if (it.id == id) it.copy(read = true) else it }; save() }
    fun markAllRead() { notices = notices.map { it.copy(read = true) }; save() }
    fun deleteNotice(id: String) { notices = notices.filterNot { it.id == id }; save() }
    /**
     * Entries are prepended, so the ledger stays newest first.
     */
    private fun entry(id: String, title: String, amount: Int) { ledger = listOf(VirtualEntry(id, title, amount, System.currentTimeMillis())) + ledger }
    private fun notice(title: String, body: String) { notices = listOf(VirtualNotice(java.util.UUID.randomUUID().toString(), title, body, System.currentTimeMillis())) + notices }
    private fun save() {
        val taskArray = JSONArray(); tasks.forEach { task -> taskArray.put(JSONObject().put("id", task.id).put("spec", task.spec.json()).put("started", task.started).put("state", task.state).put("outputs", JSONArray(task.outputs)).put("fail", task.fail)) }
        val ledgerArray = JSONArray(); ledger.forEach { entry -> ledgerArray.put(JSONObject().put("id", entry.id).put("title", entry.title).put("amount", entry.amount).put("time", entry.time)) }
        val noticeArray = JSONArray(); notices.forEach { notice -> noticeArray.put(JSONObject().put("id", notice.id).put("title", notice.title).put("body", notice.body).put("time", notice.time).put("read", notice.read)) }
        // Everything goes in one editor, and apply() writes it to disk asynchronously.
        prefs.edit().putBoolean("loggedIn", loggedIn).putString("phone", phone).putString("tier", tier).putInt("credits", credits).putString("nickname", nickname).putString("bio", bio).putString("avatar", avatar).putString("background", background).putString("tasks", taskArray.toString()).putString("ledger", ledgerArray.toString()).putString("notices", noticeArray.toString()).putStringSet("consumed", consumed).putString("settings", JSONObject(settings).toString()).apply()
    }
    /**
     * A missing key parses the default "[]", and unparseable text yields an empty array.
     */
    private fun readJsonArray(key: String) = runCatching { JSONArray(prefs.getString(key, "[]")) }.getOrElse { JSONArray() }
    /**
     * Double-checked locking creates one instance per process; any context passed after the first
     * call is ignored.
     */
    companion object { @Volatile private var instance: VirtualSession? = null; fun get(context: Context): VirtualSession = instance ?: synchronized(this) { instance ?: VirtualSession(context).also { instance = it } } }
}
