/*
 * Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.modelmsg.SendMessageToWX (the SDK is
 * served only as an AAR and needs the WeChat app behind it): a share to a chat or to Moments, and
 * its answer.
 */
package com.tencent.mm.opensdk.modelmsg

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

class SendMessageToWX private constructor() {
    /** Shares [message] to the chat picker or Moments, as [scene] says. */
    class Req : BaseReq() {
        lateinit var message: WXMediaMessage
        var scene: Int = WXSceneSession

        /** True once [message] was set; the stand-in refuses a request without one. */
        internal val hasMessage: Boolean get() = this::message.isInitialized

        companion object {
            /** A chat chosen in WeChat. */
            const val WXSceneSession = 0

            /** The user's Moments. */
            const val WXSceneTimeline = 1
        }
    }

    class Resp : BaseResp()
}
