/*
 * Loads a downscaled poster bitmap for a video result by reading parts of the media over HTTP,
 * under a fixed time budget. First, under the session mutex, it checks that the connection and
 * preview identity are still current and prepares the session. Then, while holding one download
 * permit, it passes readRange to decodeVideoPosterRanges, which asks for byte ranges until it can
 * decode. A 401 either expires the connection or recovers it once, and the error is always
 * rethrown.
 */
package com.altanex.comic.data

import com.altanex.comic.BuildConfig
import android.graphics.Bitmap
import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

internal suspend fun ServerSession.loadVideoPosterBitmap(
    c: ServerSession.Connection,
    id: String,
    privatePreview: Boolean,
    owner: ServerPreviewIdentity,
    decoded: Ref.ObjectRef<Bitmap>,
    maxSide: Int,
): Bitmap? {
    val context = currentCoroutineContext()

    // Cancellation stops the work with a cancellation exception; a changed preview identity stops
    // it with IllegalStateException. Both happen before any later step runs.
    fun checkOwner() {
        context.ensureActive()
        checkCurrent(c)
        check(currentPreviewIdentity(owner)) { "连接或登录状态已改变" }
    }

    mutex.withLock {
        checkOwner()
        prepareSession(c)
        // Checked again after prepareSession, so a change made during preparation stops the load
        // before any download.
        checkOwner()
    }

    val uri = ServerUrlPolicy.apiUri(c.url, resultMediaPath(id, privatePreview), BuildConfig.DEBUG)
    // Snapshot used on a 401 so that recover runs only if no other caller has recovered this
    // connection since.
    val recoveredAt = synchronized(stateLock) { c.recoveredAt }
    try {
        downloadPermits.withPermit {
            checkOwner()
            val deadline = SystemClock.elapsedRealtime()
            // Total time budget shared by all range reads of one poster.
            val timeoutMs = 4_000L

            // Passed to readVideoPosterRange so that a slow body read throws once 4,000 ms have
            // passed since the time stored in deadline.
            fun checkRangeBudget() {
                checkOwner()
                if (SystemClock.elapsedRealtime() - deadline >= timeoutMs) {
                    throw IOException("视频封面预读超时")
                }
            }

            fun readRange(offset: Long, bytes: Int): VideoPosterRange? {
                checkOwner()
                val remainingMs = timeoutMs - (SystemClock.elapsedRealtime() - deadline)
                // Null rather than an exception tells the decoder that the budget is used up
                // before a new connection is opened.
                if (remainingMs <= 0) return null
                return (uri.toURL().openConnection() as HttpURLConnection).run {
                    instanceFollowRedirects = false
                    // Each timeout is capped by what is left of the budget: with 3,200 ms left
                    // both are 1,500 ms, and with 900 ms left both are 900 ms.
                    connectTimeout = minOf(remainingMs, 1_500L).toInt()
                    readTimeout = minOf(remainingMs, 1_500L).toInt()
                    // Session cookies for this URI are sent by hand, and each header's values are
                    // joined with "; ".
                    for ((name, values) in c.cookies.get(uri, emptyMap())) {
                        setRequestProperty(name, values.joinToString("; "))
                    }
                    try {
                        readVideoPosterRange(this, offset, bytes, ::checkRangeBudget)
                    } finally {
                        disconnect()
                    }
                }
            }

            // Stored in the caller's Ref before the final check, so the caller still holds the
            // bitmap if that check throws.
            decoded.element = decodeVideoPosterRanges(maxSide, ::readRange)
            checkOwner()
            return decoded.element
        }
    } catch (error: ServerHttpException) {
        if (error.status == 401) {
            // A connection without a credential cannot log in again, so it is expired instead.
            if (c.credential == null) {
                expire(c)
            } else {
                mutex.withLock {
                    checkOwner()
                    if (c.recoveredAt == recoveredAt) recover(c)
                }
            }
        }
        throw error
    }
}
