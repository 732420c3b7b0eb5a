/*
 * Holds the settings of one creation request and converts them to and from org.json objects. json
 * writes every field under its own key, and read rebuilds a spec from such an object, so the plain
 * fields of a spec written by json read back unchanged. Asset references are stored as nested
 * objects through ArkAssetReference's savedJson and read.
 */
package com.altanex.comic.model

import org.json.JSONArray
import org.json.JSONObject

data class GenerationSpec(
    val mode: CreationMode = CreationMode.TEXT_IMAGE,
    val prompt: String = "",
    val references: List<String> = emptyList(),
    val ratio: String = "1:1",
    val quality: String = "1k标清",
    val count: Int = 1,
    val duration: Int = 5,
    val style: String = "",
    val camera: String = "固定镜头",
    val audio: Boolean = false,
    val cost: Int = 6,
    val templateTitle: String = "",
    val provider: String = "",
    val model: String = "",
    val assetReferences: List<ArkAssetReference> = emptyList()
) {
    /**
     * Keys here must match the ones read looks up; both reference lists are written as JSON
     * arrays.
     */
    fun json() = JSONObject()
        .put("mode", mode.name)
        .put("prompt", prompt)
        .put("references", JSONArray(references))
        .put("ratio", ratio)
        .put("quality", quality)
        .put("count", count)
        .put("duration", duration)
        .put("style", style)
        .put("camera", camera)
        .put("audio", audio)
        .put("cost", cost)
        .put("templateTitle", templateTitle)
        .put("provider", provider)
        .put("model", model)
        .put("assetReferences", JSONArray(assetReferences.map { it.savedJson() }))

    companion object {
        fun read(o: JSONObject): GenerationSpec {
            // An absent references array gives an empty list rather than null.
            val refs = o.optJSONArray("references")?.let { arr -> List(arr.length()) { arr.getString(it) } }.orEmpty()
            val assetReferences = o.optJSONArray("assetReferences")?.let { array ->
                List(array.length()) { ArkAssetReference.read(array.getJSONObject(it)) }
            }.orEmpty()
            // Arguments are positional, so they must follow the constructor's field order. mode is
            // required: getString throws if it is absent, and valueOf throws for a name not in
            // CreationMode. Absent quality and camera become empty strings, not the constructor
            // defaults, while ratio, count, duration and cost fall back to the constructor's own
            // defaults.
            return GenerationSpec(
                CreationMode.valueOf(o.getString("mode")),
                o.optString("prompt"),
                refs,
                o.optString("ratio", "1:1"),
                o.optString("quality"),
                o.optInt("count", 1),
                o.optInt("duration", 5),
                o.optString("style"),
                o.optString("camera"),
                o.optBoolean("audio"),
                o.optInt("cost", 6),
                o.optString("templateTitle"),
                o.optString("provider"),
                o.optString("model"),
                assetReferences
            )
        }
    }
}
