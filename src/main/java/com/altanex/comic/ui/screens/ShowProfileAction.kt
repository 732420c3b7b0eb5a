/*
 * Click handler that opens a creator's profile, using actor_profile_id or, when that is blank,
 * actor_id; if both are blank it shows a short toast instead.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.widget.Toast
import org.json.JSONObject

internal class ShowProfileAction(
    private val row: JSONObject,
    private val onCreator: (String) -> Unit,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val actorId = row.label("actor_profile_id").ifBlank { row.label("actor_id") }
        if (actorId.isNotBlank()) onCreator(actorId) else Toast.makeText(context, "该用户的主页暂不可查看", Toast.LENGTH_SHORT).show()
    }
}
