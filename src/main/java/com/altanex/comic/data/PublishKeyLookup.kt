/*
 * Returns the publish key stored under keyName, creating a random UUID on first use. Holding
 * session.stateLock stops concurrent callers from creating two keys, and a failed commit throws
 * instead of returning an unsaved key.
 */
package com.altanex.comic.data

import java.util.UUID

internal class PublishKeyLookup(
    private val session: ServerSession, private val connection: ServerSession.Connection, private val keyName: String
) {
    suspend fun run(): String = synchronized(session.stateLock) {
        session.checkCurrent(connection)
        // A new key is generated and persisted only when none is stored yet.
        val key = session.prefs.getString(keyName, null) ?: UUID.randomUUID().toString().also { created ->
            if (!session.prefs.edit().putString(keyName, created).commit())
                error("无法保存发布记录，请检查存储空间后重试")
        }
        key
    }
}
