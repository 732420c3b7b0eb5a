/*
 * Keeps the app's local library of works, their comments, and the sets of blocked authors,
 * followed authors and liked works, as Compose state that the UI observes. Everything is saved as
 * JSON strings and string sets in one private SharedPreferences file. The init block loads that
 * data, seeds demo works on first launch, and remaps sample URIs. Every mutator replaces the whole
 * collection so that Compose sees a new value, then calls save() to write all the data back. Edits
 * to works go through visible(), so hidden or foreign items are never changed.
 */
package com.altanex.comic.model

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.altanex.comic.DeveloperAccess
import com.altanex.comic.R
import com.altanex.comic.data.ServerSession
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// ===================== 本地业务数据：视频、屏蔽和评论 =====================
// 安卓侧用 SharedPreferences 持久化。

class LocalWorkspace(context: Context, preferenceName: String = "frontend_workspace_v2") {
    private val packageName = context.applicationContext.packageName
    private val preferences = context.applicationContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
    // 本机示例标识：App 私有 files 目录的 URI。
    private val filesDirectoryUri = Uri.fromFile(context.filesDir).toString()
    // 云端结果也常落在 App 的 files 目录下。它们不能误判成示例资产。
    private val cloudResultsPrefix = "${Uri.fromFile(File(context.filesDir, "cloud_results"))}/"
    /**
     * Lazy, so ServerSession is first fetched when a visibility check needs it, not during
     * construction.
     */
    internal val session by lazy { ServerSession.get(context.applicationContext) }
    // 示例知识全部集中在 WorkspaceSamplePolicy；这里仅保存本机状态。
    // ===== 视频库 =====
    private var storedAssets by mutableStateOf(emptyList<LocalAsset>())
    /**
     * An asset is shown only if the sample policy allows it and it passes the cloud test. A cloud
     * task needs an enabled session, a non-blank profile id, and a mediaId call that does not
     * throw. A non-cloud asset is hidden when its URI starts with the cloud_results prefix. The
     * trailing slash in that prefix keeps a sibling folder such as cloud_results2 from matching.
     */
    private fun visible(asset: LocalAsset) = WorkspaceSamplePolicy.visible(
        asset, packageName, filesDirectoryUri,
        DeveloperAccess.enabled, session.enabled,
    ) && if (CloudMediaIdentity.isCloud(asset.taskId)) {
        // 云端作品只有 URL + profile.id 与原 taskId 匹配时才可见。
        val accountUserId = session.profile?.optString("id").orEmpty()
        session.enabled && accountUserId.isNotBlank() &&
            runCatching { CloudMediaIdentity.mediaId(asset.taskId, session.baseUrl, accountUserId) }.isSuccess
    } else {
        // 非云端素材若位于云端结果目录则隐藏。
        asset.uri.startsWith(cloudResultsPrefix) == false
    }
    /**
     * Recomputed on every read from storedAssets, so it always reflects the current session and
     * developer flags.
     */
    val assets get() = storedAssets.filter { visible(it) }
    /**
     * History needs a visible, own, generated and undeleted item. It must also be a cloud task, or
     * a local one seen only while the session is off and developer access is on.
     */
    val historyAssets get() = assets.filter { it.mine && it.generated && !it.deleted && (CloudMediaIdentity.isCloud(it.taskId) ||
        (session.enabled == false && DeveloperAccess.enabled)) }
    var comments by mutableStateOf(emptyList<LocalComment>())
        private set
    var blockedAuthors by mutableStateOf(emptySet<String>()); private set
    var followedAuthors by mutableStateOf(emptySet<String>()); private set
    var likedWorks by mutableStateOf(emptySet<Int>()); private set

    init {
        // getInt and getString throw when a key is missing. One malformed entry makes the whole
        // list load as empty, while the stored key still exists, so no reseed happens.
        storedAssets = runCatching {
            val array = JSONArray(preferences.getString("assets", "[]") ?: "[]")
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                LocalAsset(
                    item.getInt("id"), item.getString("uri"), item.getString("title"),
                    item.optBoolean("video"), item.optBoolean("generated"),
                    item.optBoolean("favorite"), item.optBoolean("published"),
                    item.optBoolean("deleted"),
                    item.optString("description"), item.optString("prompt"),
                    item.optLong("createdAt"), item.optString("taskId"),
                    item.optString("parameters"), item.optString("author", "用户12902"),
                    item.optBoolean("mine", true),
                )
            }
        }.getOrDefault(emptyList())
        // Only a missing key triggers seeding, not an empty list. The seed is saved only on a
        // later save() call, such as the migration below.
        if (!preferences.contains("assets")) {
            // 首次启动使用 DesignAssets 预生成的独立图片文件。
            val designFiles = DesignAssets.prepare(context)
            val drawables = listOf(
                R.drawable.cover_rain_detective, R.drawable.cover_star_train,
                R.drawable.hero_altanex, R.drawable.cover_rain_detective,
            )
            // Demo works get ids 1 to 4, image files work_0 to work_3, and demoArtworks titles.
            // Only id 2 is a favourite. They are marked as not mine.
            storedAssets = drawables.mapIndexed { index, _ ->
                LocalAsset(
                    index + 1, designFiles.getValue("work_$index"), demoArtworks[index].title,
                    generated = true, favorite = index == 1, published = true,
                    prompt = demoArtworks[index].description,
                    author = demoArtworks[index].author, mine = false,
                )
            } + drawables.take(3).mapIndexed { index, drawable ->
                LocalAsset(
                    index + 11, "android.resource://${context.packageName}/$drawable",
                    listOf("雨夜侦探", "月面列车", "动漫灵感")[index],
                    generated = true, prompt = "日系动漫，电影级构图，细腻光影。",
                )
            }
        }
        comments = runCatching {
            val array = JSONArray(preferences.getString("comments", "[]") ?: "[]")
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                // A JSON null in parentId or replyTo maps back to a Kotlin null, which matches how
                // save() writes them.
                LocalComment(item.getInt("id"), item.getInt("workId"), item.getString("author"), item.getString("text"), if (item.isNull("parentId")) null else item.getInt("parentId"), if (item.isNull("replyTo")) null else item.getString("replyTo"), item.optBoolean("mine"), item.optBoolean("liked"))
            }
        }.getOrDefault(emptyList())
        blockedAuthors = preferences.getStringSet("blocked", emptySet()).orEmpty().toSet()
        followedAuthors = preferences.getStringSet("followed", emptySet()).orEmpty().toSet()
        // Liked ids are stored as strings. Any entry that does not parse as an Int is dropped.
        likedWorks = preferences.getStringSet("liked", emptySet()).orEmpty().mapNotNull { it.toIntOrNull() }.toSet()
        // 旧版示例目录中的素材迁移到 DesignAssets 生成的文件。
        val legacyDesignMarkers = listOf("lanhu_samples_v1", "lanhu_samples_v2").map {
            "${Uri.fromFile(File(context.filesDir, it))}/"
        }
        // Rewrites only assets whose URI lies under one of the two marker directories.
        if (storedAssets.any { asset -> legacyDesignMarkers.any { asset.uri.startsWith(it) } }) {
            val designFiles = DesignAssets.prepare(context)
            storedAssets = storedAssets.map { asset ->
                if (legacyDesignMarkers.none { asset.uri.startsWith(it) }) {
                    asset
                } else asset.copy(
                    uri = designFiles[asset.uri.substringAfterLast('/').removeSuffix(".png")] ?: asset.uri,
                )
            }
            save()
        }
    }

    fun addMedia(uri: String, video: Boolean, title: String = "", taskId: String = ""): LocalAsset {
        // New ids never fall below 101. With the seeded maximum of 13, the result is max(13, 100)
        // + 1 = 101. With a maximum of 150, it is 151. An empty list also gives 101.
        val next = (storedAssets.maxOfOrNull { it.id } ?: 100).coerceAtLeast(100) + 1
        return LocalAsset(next, uri, title, video, taskId = taskId).also { storedAssets = storedAssets + it; save() }
    }

    fun publish(id: Int, title: String, description: String) {
        // A title over 30 characters or a description over 800 throws an IllegalArgumentException
        // before any ownership check.
        require(title.length <= PUBLISH_TITLE_LIMIT && description.length <= PUBLISH_DESCRIPTION_LIMIT)
        // 本机重新判定有效：只能公开当前可见的自己作品。
        if (assets.none { it.id == id && it.mine && !it.deleted }) throw IllegalArgumentException("只能发布自己的有效作品")
        update(id) {
            it.copy(title = title, description = description, published = true)
        }
    }

    fun update(id: Int, transform: (LocalAsset) -> LocalAsset) {
        // Ids that are not currently visible are left as they are, with no error, and save() still
        // runs.
        storedAssets = storedAssets.map { if (it.id == id && visible(it)) transform(it) else it }
        save()
    }

    fun delete(ids: Set<Int>) {
        storedAssets = storedAssets.map {
            // 更新和删除同样只能作用于本机当前可见的自己作品。
            if (it.id in ids && it.mine && visible(it)) it.copy(published = false, deleted = true) else it
        }; save()
    }

    fun completeVirtualTask(taskId: String, spec: GenerationSpec): List<Int> {
        // Idempotent per task. If any asset already carries this taskId, its ids are returned and
        // nothing new is created.
        storedAssets.filter { it.taskId == taskId }.takeIf { it.isNotEmpty() }?.let { return it.map(LocalAsset::id) }
        // The template is the stored URI of id 3 when that item is a local image. Otherwise it is
        // the bundled cover drawable.
        val template = storedAssets.firstOrNull { it.id == 3 && !it.video && !CloudMediaIdentity.isCloud(it.taskId) }?.uri
            ?: "android.resource://$packageName/${R.drawable.cover_rain_detective}"
        val video = "android.resource://$packageName/${R.raw.virtual_video}"
        val base = (storedAssets.maxOfOrNull { it.id } ?: 100).coerceAtLeast(100) + 1
        // References are cycled by index. With count 4 and two references, the items use
        // references 0, 1, 0, 1. With no references, the size is coerced to 1, getOrNull(0)
        // returns null, and the template is used.
        val created = List(spec.count) { index ->
            LocalAsset(base + index,
                if (spec.mode.isVideo) video else spec.references.getOrNull(index % spec.references.size.coerceAtLeast(1)) ?: template,
                "虚拟生成 · ${spec.mode.label} ${index + 1}",
                spec.mode.isVideo, true, description = "虚拟AI示例素材，用于验证界面与交互，不是真实模型输出。",
                prompt = spec.prompt, taskId = taskId, parameters = spec.json().toString())
        }
        // The ids run from base to base + count - 1 with the same 101 minimum as addMedia.
        storedAssets = storedAssets + created; save()
        return created.map(LocalAsset::id)
    }

    fun favorite(ids: Set<Int>, value: Boolean) {
        storedAssets = storedAssets.map { if (it.id in ids && visible(it)) it.copy(favorite = value) else it }
        // 收藏只作用于当前可见的素材。
        save()
    }

    /**
     * Blocking an author also removes them from the followed set.
     */
    fun block(author: String) { blockedAuthors = blockedAuthors + author; followedAuthors = followedAuthors - author; save() }
    fun follow(author: String) {
        // Follow and like both toggle membership, so calling either one twice restores the
        // original state.
        followedAuthors = if (author in followedAuthors) followedAuthors - author else followedAuthors + author
        save()
    }

    fun like(workId: Int) { likedWorks = if (workId in likedWorks) likedWorks - workId else likedWorks + workId; save() }

    fun seedComments(workId: Int) {
        // A per-work flag, stored outside save(), makes sure the demo thread is seeded only once
        // for each work.
        if (preferences.getBoolean("seeded_$workId", false)) return
        val base = (comments.maxOfOrNull { it.id } ?: 0) + 1
        // Ids continue from the current maximum comment id, or from 1 when there are none. The
        // last three comments reply to base + 2.
        comments = comments + listOf(
            LocalComment(base, workId, "小丸子", "视频很不错"),
            LocalComment(base + 1, workId, "是大大啊", "很不错，点赞，好看"),
            LocalComment(base + 2, workId, "小子", "视频可以用吗？有没有版权？很喜欢哦"),
            LocalComment(base + 3, workId, "林雨桐", "我也想用", parentId = base + 2),
            LocalComment(base + 4, workId, "用户12902", "很不错", parentId = base + 2, replyTo = "林雨桐", mine = true),
            LocalComment(base + 5, workId, "小屋", "我也要", parentId = base + 2, replyTo = "林雨桐"),
        )
        preferences.edit().putBoolean("seeded_$workId", true).apply(); save()
    }

    fun comment(workId: Int, text: String, parentId: Int? = null, replyTo: String? = null, author: String = "用户12902"): Boolean {
        // 父评论必须存在且属于同一作品。
        if (text.isBlank() || text.length > 500 || parentId != null && comments.none { it.id == parentId && it.workId == workId }) return false
        val id = (comments.maxOfOrNull { it.id } ?: 0) + 1
        comments = comments + LocalComment(id, workId, author, text.trim(), parentId, replyTo, mine = true)
        save(); return true
    }

    fun deleteComment(id: Int): Boolean {
        if (comments.none { it.id == id && it.mine }) return false
        // 删除自己的评论及其回复。
        comments = comments.filterNot { it.id == id || it.parentId == id }
        save(); return true
    }

    /**
     * Toggles the liked flag with no ownership check. An unknown id changes nothing, but save()
     * still runs.
     */
    fun likeComment(id: Int) { comments = comments.map { if (it.id == id) it.copy(liked = !it.liked) else it }; save() }

    /**
     * Writes every collection on each call. apply() commits to disk asynchronously, while the
     * in-memory state is already updated.
     */
    private fun save() {
        val assetsJson = JSONArray().apply { storedAssets.forEach { put(JSONObject().put("id", it.id).put("uri", it.uri).put("title", it.title).put("video", it.video).put("generated", it.generated).put("favorite", it.favorite).put("published", it.published).put("deleted", it.deleted).put("description", it.description).put("prompt", it.prompt).put("createdAt", it.createdAt).put("taskId", it.taskId).put("parameters", it.parameters).put("author", it.author).put("mine", it.mine)) } }
        // Null parents are written as JSONObject.NULL so that isNull() finds them again when
        // loading.
        val commentsJson = JSONArray().apply { comments.forEach { put(JSONObject().put("id", it.id).put("workId", it.workId).put("author", it.author).put("text", it.text).put("parentId", it.parentId ?: JSONObject.NULL).put("replyTo", it.replyTo ?: JSONObject.NULL).put("mine", it.mine).put("liked", it.liked)) } }
        preferences.edit().putString("assets", assetsJson.toString()).putString("comments", commentsJson.toString()).putStringSet("blocked", blockedAuthors).putStringSet("followed", followedAuthors).putStringSet("liked", likedWorks.map { it.toString() }.toSet()).apply()
    }

    companion object {
        /**
         * Volatile, so the double-checked read in get() sees a fully built instance.
         */
        @Volatile private var instance: LocalWorkspace? = null

        /**
         * The first caller's context and the default preference name create the one shared
         * instance. Later contexts are ignored.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: LocalWorkspace(context).also { instance = it }
        }
    }
}
