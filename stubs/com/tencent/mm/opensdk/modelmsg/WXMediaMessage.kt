/*
 * Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.modelmsg.WXMediaMessage (the SDK is
 * served only as an AAR and needs the WeChat app behind it): the card WeChat shows for a share,
 * holding one media object, a title, a description and a JPEG thumbnail.
 */
package com.tencent.mm.opensdk.modelmsg

class WXMediaMessage(val mediaObject: IMediaObject) {
    var title: String? = null
    var description: String? = null
    var thumbData: ByteArray? = null

    /** What a share carries: a web page ([WXWebpageObject]) or an image ([WXImageObject]). */
    interface IMediaObject
}
