/*
 * Persists which first-launch login method the user accepted by storing the enum name in private
 * shared preferences and mapping it back when read.
 */
package com.altanex.comic.data

import android.content.Context

class FirstLaunchPrivacyConsent(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun acceptedMethod(): FirstLaunchLoginMethod? {
        val saved = preferences.getString(ACCEPTED_METHOD_KEY, null) ?: return null
        // A saved name that no longer matches any enum entry yields null, the same as when nothing
        // is saved.
        return FirstLaunchLoginMethod.entries.firstOrNull { it.name == saved }
    }

    fun accept(method: FirstLaunchLoginMethod) {
        preferences.edit().putString(ACCEPTED_METHOD_KEY, method.name).apply()
    }

    companion object {
        const val PREFERENCES_NAME = "first-launch-privacy"
        const val ACCEPTED_METHOD_KEY = "accepted_v3_method"
    }
}
