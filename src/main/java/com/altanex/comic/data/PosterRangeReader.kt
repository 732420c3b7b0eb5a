/*
 * Holds the captured values of a range function as public fields. When called with an offset and
 * count, either of which may be null, it forwards all of them to readPosterRange and returns its
 * result unchanged.
 */
package com.altanex.comic.data

import java.net.URI
import kotlin.coroutines.CoroutineContext

class PosterRangeReader(
    @JvmField
    val preferredMaxDimension: Long,
    @JvmField
    val originalUri: URI,
    @JvmField
    val connection: ServerSession.Connection,
    @JvmField
    val downloadContext: CoroutineContext,
    @JvmField
    val session: ServerSession,
    @JvmField
    val preview: ServerPreviewIdentity
) : Function2<Long?, Int?, Any?> {
    override fun invoke(offset: Long?, count: Int?): Any? {
        return readPosterRange(preferredMaxDimension, originalUri, connection, downloadContext, session, preview, offset, count)
    }
}
