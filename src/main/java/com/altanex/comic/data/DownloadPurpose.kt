/*
 * Why a result file is downloaded, and the network check made before and during each download:
 * the session must still be signed in and the device must not report a disconnected network; with
 * the "wifiOnly" setting on, originals are saved only over Wi-Fi (previews are not limited).
 */
package com.altanex.comic.data

import android.content.Context
import android.net.ConnectivityManager
import com.altanex.comic.model.VirtualSession
import java.io.IOException

enum class DownloadPurpose {
    /** The full original is saved to the device. */
    SAVE_ORIGINAL,

    /** A temporary copy is decoded into a preview and then deleted. */
    PREVIEW,
}

/**
 * Throws IllegalStateException when the session has signed out, and IOException when the device
 * reports its active network as disconnected. No active network information counts as connected.
 */
@Suppress("DEPRECATION")
internal fun checkDownloadNetwork(purpose: DownloadPurpose, context: Context, session: ServerSession) {
    check(session.loggedIn) { "请先登录账号" }
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
    val info = runCatching { manager.activeNetworkInfo }.getOrNull() ?: return
    if (!info.isConnected) {
        throw IOException(if (purpose == DownloadPurpose.SAVE_ORIGINAL) "网络不可用，原图暂不能保存" else "网络不可用，预览暂不能加载")
    }
    // The quality page's "仅 Wi-Fi 保存云端原文件" switch, kept in the virtual session's settings.
    if (purpose == DownloadPurpose.SAVE_ORIGINAL && info.type != ConnectivityManager.TYPE_WIFI && VirtualSession.get(context).settings["wifiOnly"] == "true") {
        throw IOException("已开启仅 Wi-Fi 保存云端原文件，请连接 Wi-Fi 后再保存")
    }
}
