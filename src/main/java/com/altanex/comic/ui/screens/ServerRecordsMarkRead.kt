/*
 * Posts to the notifications-read endpoint for this session and discards any returned value.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession

internal suspend fun markNotificationsRead(session: ServerSession) {
    session.request("/api/client/notifications/read", "POST")
}
