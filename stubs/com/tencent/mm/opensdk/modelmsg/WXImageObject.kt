/*
 * Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.modelmsg.WXImageObject (the SDK is
 * served only as an AAR and needs the WeChat app behind it): a shared picture. The bitmap is
 * encoded as PNG at once, as it has to be to travel to WeChat, so the caller keeps its bitmap.
 */
package com.tencent.mm.opensdk.modelmsg

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

class WXImageObject(bitmap: Bitmap) : WXMediaMessage.IMediaObject {
    val imageData: ByteArray = ByteArrayOutputStream().use { stream ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        stream.toByteArray()
    }
}
