/*
 * Runs inside session.commit with this instance's connection, so the comparison and the removal
 * happen in one block.
 */
package com.altanex.comic.data

internal class ForgetUpload(
    private val session: ServerSession,
    private val connection: ServerSession.Connection,
    private val cacheKey: String,
    private val id: String
) {
    suspend fun run() {
        // Only drop the cached id if it still refers to this upload.
        session.commit(connection) {
            if (session.prefs.getString(cacheKey, null) == id) {
                // apply writes asynchronously, so a failed disk write is not reported here.
                session.prefs.edit().remove(cacheKey).apply()
            }
        }
    }
}
