/*
 * Login page that reports availability and is opened, suspending, from an Activity with a JSON
 * config.
 */
package com.altanex.comic.ui.screens

import android.app.Activity
import org.json.JSONObject

interface CarrierLoginPage {
    fun available(): Boolean
    suspend fun open(activity: Activity, config: JSONObject, onPageOpened: () -> Unit): String
}
