/*
 * WeChat's callback activity for login and share. WeChat starts <package>.wxapi.WXEntryActivity
 * with its answer; handleIntent reads the answer, a login answer goes to WeChatAuthBridge and a
 * share answer to WeChatShareBridge, and the activity closes at once without showing anything.
 */
package com.altanex.comic.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.altanex.comic.integrations.WeChatAuthBridge
import com.altanex.comic.integrations.WeChatShareBridge
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        WXAPIFactory.createWXAPI(this, WeChatAuthBridge.appId(), false).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {
    }

    // Answers the bridges don't recognise (another state or transaction) are dropped by them.
    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            WeChatAuthBridge.complete(this, resp)
        } else {
            WeChatShareBridge.complete(this, resp)
        }
    }
}
