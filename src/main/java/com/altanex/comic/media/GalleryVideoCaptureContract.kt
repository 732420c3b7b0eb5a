/*
 * Extends the AndroidX video-capture contract so the camera intent carries the picker's duration
 * and size limits and may write into the output Uri.
 */
package com.altanex.comic.media

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContracts

class GalleryVideoCaptureContract(
    private val config: GalleryPickerConfig,
) : ActivityResultContracts.CaptureVideo() {

    override fun createIntent(context: Context, input: Uri): Intent {
        val intent = super.createIntent(context, input)
        // The duration extra is in whole seconds: 15_000 ms gives 15, and anything under one
        // second becomes 1.
        intent.putExtra(
            MediaStore.EXTRA_DURATION_LIMIT,
            (config.maxVideoDurationMs / 1000).coerceAtLeast(1).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
        )
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, config.maxVideoBytes)
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // The clip data carries the output Uri so the read and write grants reach the camera app.
        intent.clipData = ClipData.newRawUri("录制视频", input)
        return intent
    }
}
