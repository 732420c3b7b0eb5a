/*
 * Stand-in for androidx.activity.result (served only as an AAR): launchers, the registry behind
 * them and PickVisualMediaRequest. Intents go through Activity.startActivityForResult and
 * permission requests through Activity.requestPermissions; results come back through
 * ComponentActivity's onActivityResult/onRequestPermissionsResult.
 */
package androidx.activity.result

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
    abstract fun unregister()
}

class ActivityResultRegistry(private val activity: Activity) {
    private class Entry(val contract: () -> ActivityResultContract<*, *>, val callback: (Any?) -> Unit)

    private val entries = mutableMapOf<Int, Entry>()
    private var nextCode = 0x5100

    /** [currentContract] is read at each launch and each answer: the caller's latest contract. */
    fun <I, O> register(currentContract: () -> ActivityResultContract<I, O>, callback: (O) -> Unit): ActivityResultLauncher<I> {
        // Request codes count up from a fixed start, and registrations are not saved across
        // activity recreation. The library's registry keeps them in the instance state.
        val code = nextCode++
        @Suppress("UNCHECKED_CAST")
        entries[code] = Entry(currentContract) { callback(it as O) }
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                val contract = currentContract()
                val synchronous = contract.getSynchronousResult(activity, input)
                if (synchronous != null) {
                    callback(synchronous.value)
                    return
                }
                val permissions = when (contract) {
                    is ActivityResultContracts.RequestPermission -> arrayOf(input as String)
                    is ActivityResultContracts.RequestMultiplePermissions -> @Suppress("UNCHECKED_CAST") (input as Array<String>)
                    else -> null
                }
                if (permissions != null) {
                    activity.requestPermissions(permissions, code)
                } else {
                    @Suppress("DEPRECATION")
                    activity.startActivityForResult(contract.createIntent(activity, input), code)
                }
            }

            override fun unregister() {
                entries.remove(code)
            }
        }
    }

    internal fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // A result for a code with no registration falls through to the activity. The library
        // keeps such a result pending until a launcher registers for it.
        val entry = entries[requestCode] ?: return false
        entry.callback(entry.contract().parseResult(resultCode, data))
        return true
    }

    internal fun dispatchPermissions(requestCode: Int, permissions: Array<out String>, grants: IntArray): Boolean {
        val entry = entries[requestCode] ?: return false
        val granted = permissions.indices.associate { permissions[it] to (grants.getOrNull(it) == PackageManager.PERMISSION_GRANTED) }
        entry.callback(
            when (entry.contract()) {
                is ActivityResultContracts.RequestPermission -> granted.values.firstOrNull() ?: false
                else -> granted
            },
        )
        return true
    }
}

/** What the photo picker may show. */
class PickVisualMediaRequest(
    val mediaType: ActivityResultContracts.PickVisualMedia.VisualMediaType = ActivityResultContracts.PickVisualMedia.ImageAndVideo,
) {
    class Builder {
        private var mediaType: ActivityResultContracts.PickVisualMedia.VisualMediaType =
            ActivityResultContracts.PickVisualMedia.ImageAndVideo

        fun setMediaType(mediaType: ActivityResultContracts.PickVisualMedia.VisualMediaType) = apply { this.mediaType = mediaType }
        fun build() = PickVisualMediaRequest(mediaType)
    }
}

