/*
 * Stand-in for androidx.activity.result.contract (served only as an AAR): the contracts the app
 * launches, each building the platform intent and reading the platform result.
 */
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore

abstract class ActivityResultContract<I, O> {
    class SynchronousResult<T>(val value: T)

    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
    open fun getSynchronousResult(context: Context, input: I): SynchronousResult<O>? = null
}

private fun Intent.resultUris(): List<Uri> {
    val clip = clipData
    if (clip != null) return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
    return listOfNotNull(data)
}

class ActivityResultContracts private constructor() {
    open class GetContent : ActivityResultContract<String, Uri?>() {
        override fun createIntent(context: Context, input: String): Intent =
            Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(input)

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }

    open class OpenMultipleDocuments : ActivityResultContract<Array<String>, List<Uri>>() {
        override fun createIntent(context: Context, input: Array<String>): Intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .putExtra(Intent.EXTRA_MIME_TYPES, input)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .setType("*/*")

        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.resultUris().orEmpty()
    }

    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun createIntent(context: Context, input: String): Intent =
            Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", arrayOf(input))

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode == Activity.RESULT_OK

        override fun getSynchronousResult(context: Context, input: String): SynchronousResult<Boolean>? =
            if (context.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED) SynchronousResult(true) else null
    }

    /**
     * Never answers synchronously, so permissions that are already granted are requested again,
     * and parseResult always gives an empty map. The library answers at once when all permissions
     * are granted and reads the grants from the result intent.
     */
    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        override fun createIntent(context: Context, input: Array<String>): Intent =
            Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)

        override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> = emptyMap()
    }

    open class TakePicture : ActivityResultContract<Uri, Boolean>() {
        override fun createIntent(context: Context, input: Uri): Intent =
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, input)

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode == Activity.RESULT_OK
    }

    open class CaptureVideo : ActivityResultContract<Uri, Boolean>() {
        override fun createIntent(context: Context, input: Uri): Intent =
            Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, input)

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode == Activity.RESULT_OK
    }

    open class PickVisualMedia : ActivityResultContract<androidx.activity.result.PickVisualMediaRequest, Uri?>() {
        sealed interface VisualMediaType
        object ImageOnly : VisualMediaType
        object VideoOnly : VisualMediaType
        object ImageAndVideo : VisualMediaType

        override fun createIntent(context: Context, input: androidx.activity.result.PickVisualMediaRequest): Intent =
            pickIntent(input)

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.resultUris()?.firstOrNull()

        companion object {
            // Always uses the system photo picker action. The library falls back to a document
            // picker on devices where the photo picker is not available.
            internal fun pickIntent(input: androidx.activity.result.PickVisualMediaRequest): Intent =
                Intent(MediaStore.ACTION_PICK_IMAGES).setType(
                    when (input.mediaType) {
                        ImageOnly -> "image/*"
                        VideoOnly -> "video/*"
                        ImageAndVideo -> "*/*"
                    },
                )
        }
    }

    /**
     * Accepts any maxItems and defaults to a fixed count. The library rejects a count of one or
     * less and by default asks the platform for its limit.
     */
    open class PickMultipleVisualMedia(private val maxItems: Int = 100) :
        ActivityResultContract<androidx.activity.result.PickVisualMediaRequest, List<Uri>>() {
        override fun createIntent(context: Context, input: androidx.activity.result.PickVisualMediaRequest): Intent =
            PickVisualMedia.pickIntent(input).putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxItems)

        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.resultUris().orEmpty()
    }
}
