/*
 * Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.modelmsg.WXWebpageObject (the SDK is
 * served only as an AAR and needs the WeChat app behind it): a shared link.
 */
package com.tencent.mm.opensdk.modelmsg

class WXWebpageObject(val webpageUrl: String) : WXMediaMessage.IMediaObject
