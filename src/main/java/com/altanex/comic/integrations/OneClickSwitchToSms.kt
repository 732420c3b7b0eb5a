/*
 * IllegalStateException subclass with a fixed user-facing message and no other state.
 */
package com.altanex.comic.integrations

class OneClickSwitchToSms : IllegalStateException("已切换到短信验证码登录")
