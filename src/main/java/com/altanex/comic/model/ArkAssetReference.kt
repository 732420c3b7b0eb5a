/*
 * Holds an asset reference and serializes it as a minimal or full saved object.
 */
package com.altanex.comic.model

import org.json.JSONException
import org.json.JSONObject

data class ArkAssetReference(
    val id: String,
    val role: String,
    val name: String = "",
    val type: String = "Image",
    val previewUrl: String = "",
    val groupId: String = "",
) {
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject().put("id", id).put("role", role)

    /**
     * Extends json with display fields, writing groupId only when non-blank.
     */
    fun savedJson(): JSONObject = json()
        .put("name", name)
        .put("type", type)
        .put("previewUrl", previewUrl)
        .apply { if (groupId.isNotBlank()) put("groupId", groupId) }

    companion object {
        /**
         * Restores savedJson output; missing keys become empty strings except type, which falls
         * back to Image.
         */
        fun read(row: JSONObject): ArkAssetReference = ArkAssetReference(
            row.optString("id"), row.optString("role"), row.optString("name"),
            row.optString("type", "Image"), row.optString("previewUrl"), row.optString("groupId"),
        )
    }
}
