/*
 * Holds raw JSON membership plans and capabilities for display.
 */
package com.altanex.comic.ui.screens

import org.json.JSONObject

data class MembershipDisplaySnapshot(val plans: List<JSONObject>, val capabilities: JSONObject)
