/*
 * Remembers whether generation consent was given for each origin, account and provider. Each
 * choice is stored as a boolean in private shared preferences under the key
 * GenerationPricePolicy.consentKey derives, and callers can subscribe to changes.
 */
package com.altanex.comic.data

import android.content.Context
import android.content.SharedPreferences
import com.altanex.comic.model.GenerationPricePolicy
import java.io.IOException
import java.security.NoSuchAlgorithmException

class GenerationConsentStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "generation-consent-v1",
        Context.MODE_PRIVATE,
    )

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun remembered(origin: String, account: String, provider: String): Boolean =
        GenerationPricePolicy.consentKey(origin, account, provider)
            ?.let { preferences.getBoolean(it, false) } ?: false

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun setRemembered(origin: String, account: String, provider: String, enabled: Boolean) {
        val key = GenerationPricePolicy.consentKey(origin, account, provider)
            ?: error("请登录后确认生成授权")
        // commit writes synchronously and reports success, so a failed write throws instead of
        // silently losing the choice.
        check(preferences.edit().putBoolean(key, enabled).commit()) { "生成授权暂未保存，请稍后重试" }
    }

    fun observe(onChanged: () -> Unit): () -> Unit {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> onChanged() }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Call the returned function to unregister; until then, any key change in this file, not
        // just one consent entry, triggers onChanged.
        return { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
