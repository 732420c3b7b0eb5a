/*
 * Downloads a result image or video into a temporary .part file, validates it, renames it to a
 * random final name and returns its file URI. A download permit is held for the whole call. The
 * finally block releases it and deletes the temporary file. While copying, the callback checks for
 * cancellation and confirms the connection is still current, then re-checks the download network.
 * The rename runs inside commit(c), which also reports the final file through committedFile.
 */
package com.altanex.comic.data

import com.altanex.comic.BuildConfig
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import com.altanex.comic.data.ServerSession.Connection
import java.io.File
import java.net.HttpURLConnection
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal suspend fun ServerSession.fetchResultMedia(
    c: Connection,
    id: String,
    privatePreview: Boolean,
    context: Context,
    video: Boolean,
    purpose: DownloadPurpose,
    committedFile: Ref.ObjectRef<File?>
): String {
    downloadPermits.acquire(); var connection: HttpURLConnection? = null; var file: File? = null; try {
        // The id must be 1 to 36 letters, digits or hyphens, such as a 36-character UUID; anything
        // else throws before any network use.
        checkCurrent(c); check(loggedIn) { "请先登录账号" }; require(id.matches(Regex("[A-Za-z0-9-]{1,36}")))
        checkDownloadNetwork(purpose, context, this)
        // the download network is re-checked at most once per second while copying
        var lastPreflight = SystemClock.elapsedRealtime() + 1000
        // This snapshot is compared on a 401 to tell whether another call has already recovered
        // the session.
        val recovered = synchronized(stateLock) { c.recoveredAt }
        val url = ServerUrlPolicy.apiUri(c.url, resultMediaPath(id, privatePreview), BuildConfig.DEBUG)
        connection = (url.toURL().openConnection() as HttpURLConnection).apply { instanceFollowRedirects=false;connectTimeout=10000;readTimeout=30000
            // Accept-Encoding identity asks for an uncompressed body, so the bytes read match what
            // contentLengthLong reports.
            c.cookies.get(url, emptyMap()).forEach { (n, v) -> setRequestProperty(n, v.joinToString("; ")) }; setRequestProperty("Accept-Encoding","identity") }
        val directory = if (privatePreview) File(context.cacheDir, "private-video-previews") else File(context.filesDir, "cloud_results"); directory.mkdirs()
        file = File.createTempFile("result-", ".part", directory)
        val code = connection.responseCode; checkCurrent(c)
        // When recoveredAt still equals the snapshot, recovery runs, so concurrent 401s recover
        // only once; either way the call throws 401 so the download is retried.
        if (code==401) { if (c.credential == null) expire(c) else mutex.withLock { checkCurrent(c); if (c.recoveredAt == recovered) recover(c); throw ServerHttpException(401, "登录状态已恢复，请重新下载") } }
        if (code != 200) throw ServerHttpException(code, "结果下载失败，请重新登录或稍后重试")
        // Only the part before ';' is compared, so "image/png; q=1" counts as image/png.
        val contentType = connection.contentType.orEmpty().substringBefore(';'); check(if(video) contentType=="video/mp4" else contentType in listOf("image/png","image/jpeg")) { "结果文件格式不匹配" }
        // The caps are 100 MiB for video and 10 MiB for images.
        val maxSize = if (video) 104857600L else 10485760L
        currentCoroutineContext().let { coroutineContext -> connection.inputStream.use { input -> file.outputStream().use { output ->
            DownloadIntegrity.copy(input, output, maxSize, connection.contentLengthLong) { coroutineContext.ensureActive(); checkCurrent(c); val now = SystemClock.elapsedRealtime(); if (now >= lastPreflight) { checkDownloadNetwork(purpose, context, this); lastPreflight = now + 1000 } }
        } } }
        val local = File(directory, "${UUID.randomUUID()}" + if (video) ".mp4" else if(contentType=="image/png") ".png" else ".jpg")
        // The network is checked once more right before the rename is committed.
        currentCoroutineContext().ensureActive(); checkDownloadNetwork(purpose, context, this); commit(c){ check(file.renameTo(local)) { "本地保存失败" }; committedFile.element = local }; return Uri.fromFile(local).toString()
    } finally { file?.let { it.delete(); connection?.disconnect() }; downloadPermits.release() }
}
