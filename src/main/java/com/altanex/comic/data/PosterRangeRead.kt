/*
 * The body of PosterRangeReader: reads one byte range of a video for its poster on the given
 * connection while the preview owner is current. A missing offset or count gives null; the
 * preferred poster size is applied later by the decoder.
 */
package com.altanex.comic.data

import java.net.HttpURLConnection
import java.net.URI
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

@Suppress("UNUSED_PARAMETER")
internal fun readPosterRange(
    preferredMaxDimension: Long,
    originalUri: URI,
    connection: ServerSession.Connection,
    downloadContext: CoroutineContext,
    session: ServerSession,
    preview: ServerPreviewIdentity,
    offset: Long?,
    count: Int?,
): Any? {
    fun checkOwner() {
        downloadContext.ensureActive()
        session.checkCurrent(connection)
        check(session.currentPreviewIdentity(preview)) { "连接或登录状态已改变" }
    }
    checkOwner()
    if (offset == null || count == null) return null
    return (originalUri.toURL().openConnection() as HttpURLConnection).run {
        instanceFollowRedirects = false
        connectTimeout = 1_500
        readTimeout = 1_500
        for ((name, values) in connection.cookies.get(originalUri, emptyMap())) {
            setRequestProperty(name, values.joinToString("; "))
        }
        try {
            readVideoPosterRange(this, offset, count, ::checkOwner)
        } finally {
            disconnect()
        }
    }
}
