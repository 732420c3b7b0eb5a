/*
 * Shares a local asset through the system chooser, capturing the export account identity before
 * the share intent is built and verifying it afterwards; any failure becomes a user-facing
 * message.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.altanex.comic.media.ExportAccountIdentity
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.prepareAssetShare
import java.util.concurrent.CancellationException

internal suspend fun shareAsset(context: Context, asset: LocalAsset, message: MutableState<String?>) {
    try {
        val expectedIdentity = ExportAccountIdentity.capture(context)
        val intent = prepareAssetShare(context, asset)
        // The account must still be the one captured before the share was prepared.
        expectedIdentity.verify(context)
        context.startActivity(Intent.createChooser(intent, "分享作品"))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (shareError: Exception) {
        // The fixed fallback text is used when the exception carries no message.
        message.value = shareError.message ?: "暂时无法分享，请稍后重试"
    }
}
