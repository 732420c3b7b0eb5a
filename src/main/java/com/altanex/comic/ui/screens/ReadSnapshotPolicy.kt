package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerHttpException

// Only these HTTP rejections from the server invalidate the read snapshot; any other error
// leaves it in place.
internal fun Throwable.invalidatesReadSnapshot(): Boolean =
    this is ServerHttpException && status in setOf(401, 403, 404, 410)

@JvmName("invalidatesReadSnapshotOf")
internal fun invalidatesReadSnapshot(error: Throwable): Boolean = error.invalidatesReadSnapshot()
