/*
 * Saves one local asset to the device gallery outside the export dialog, as the demo result
 * screen's save icon does, and answers with the text to show.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.media.ExportAccountIdentity
import com.altanex.comic.media.ExportMembershipAccess
import com.altanex.comic.ui.components.ExportAssetsCoroutine
import com.altanex.comic.ui.components.GalleryExportRequest
import kotlinx.coroutines.coroutineScope

/**
 * Saves one asset to the gallery the way the export dialog does, for the signed-in account.
 * Returns the text to show: the failure message, or a confirmation.
 */
internal suspend fun saveAssetToDevice(context: Context, asset: LocalAsset): String = coroutineScope {
    val error = mutableStateOf<String?>(null)
    val request = GalleryExportRequest(identity = ExportAccountIdentity.capture(context), membership = ExportMembershipAccess.unpaid(context), watermark = null, reviewUpload = false)
    ExportAssetsCoroutine(listOf(asset), request, context, null to null, this, mutableFloatStateOf(0f), mutableIntStateOf(0), mutableStateOf(false), error).run()
    error.value ?: "已保存到相册"
}
