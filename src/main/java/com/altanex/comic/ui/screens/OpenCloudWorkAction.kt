/*
 * Click handler that opens a work by its post id, and does nothing unless the row marks the post
 * available.
 */
package com.altanex.comic.ui.screens

import org.json.JSONObject

internal class OpenCloudWorkAction(
    private val row: JSONObject,
    private val onOpenCloudWork: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (row.optBoolean("post_available") && row.optString("post_id").isNotBlank()) {
            onOpenCloudWork(row.getString("post_id"))
        }
    }
}
