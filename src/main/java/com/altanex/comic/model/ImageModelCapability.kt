/*
 * Turns a server capability JSON into a list of image models, then answers questions about one
 * model: which modes it supports, how many reference images and how many output images it accepts,
 * and whether a set of Ark library assets is allowed. The selection helper picks a model from the
 * parsed list by key or by default flag. The body helper prepares a generation request copy.
 */
package com.altanex.comic.model

import org.json.JSONObject

/**
 * Canonical ratio order: parsed models keep only ratios from this list, in this order.
 */
val imageGenerationRatios = listOf("1:1", "16:9", "9:16", "4:3", "3:2", "2:3", "3:4", "21:9")

data class ImageModelCapability(
    val provider: String,
    val id: String,
    val name: String,
    val qualities: List<String>,
    val ratios: List<String>,
    val modes: Set<CreationMode>,
    val defaultModel: Boolean = false,
    val baseCreditsPerImage: Long? = null,
    val minCount: Int = 1,
    val maxCount: Int = 1,
    val maxImageReferences: Int = 10,
    val maxRedrawReferences: Int = 1,
    val batchContractVersion: Int = 0,
    val supportsArkImageReferences: Boolean = false
) {
    // Identity used for selection and for de-duplication in read; two entries with the same
    // provider and id collapse to the first.
    val key: String get() = "$provider:$id"

    // A mode outside the two reference modes gets zero, so TEXT_IMAGE never has a positive limit.
    fun referenceLimit(mode: CreationMode): Int = when (mode) {
        CreationMode.IMAGE_IMAGE -> maxImageReferences
        CreationMode.STYLE_REDRAW -> maxRedrawReferences
        else -> 0
    }

    // TEXT_IMAGE needs exactly zero references; other modes need one up to the limit. For example,
    // IMAGE_IMAGE with a limit of 10 rejects 0 and 11 but accepts 3. A mode missing from modes
    // always fails.
    fun acceptsReferences(mode: CreationMode, count: Int): Boolean = mode in modes && when (mode) {
        CreationMode.TEXT_IMAGE -> count == 0
        else -> count in 1..referenceLimit(mode)
    }

    // Returns null when the assets are acceptable, otherwise the first failing message. The checks
    // run in a fixed order: availability, then mixing with local images, then type and role, then
    // duplicates, then count.
    fun arkReferenceError(
        mode: CreationMode,
        localCount: Int,
        assets: List<ArkAssetReference>
    ): String? {
        if (assets.isEmpty()) return null
        if (mode != CreationMode.IMAGE_IMAGE || !supportsArkImageReferences) {
            return "当前图片模型或火山方舟素材库暂不可用，请移除素材后重试"
        }
        if (localCount != 0) return "本机图片和火山方舟素材不能混用，请先移除其中一组"
        if (assets.any { it.type != "Image" || it.role != "reference_image" }) {
            return "图生图仅支持互不重复的图片素材"
        }
        // Keeps the first asset for each id, so a shorter list than the input means at least one
        // id repeated.
        val assetIds = buildList {
            val seen = mutableSetOf<String>()
            assets.forEach { asset ->
                if (seen.add(asset.id)) add(asset)
            }
        }
        if (assetIds.size != assets.size) return "图生图仅支持互不重复的图片素材"
        if (!acceptsReferences(mode, assets.size)) {
            return "当前图片模型最多支持 ${referenceLimit(mode)} 张参考图"
        }
        return null
    }

    // Counts above one need batch contract 1. For example, with minCount 1, maxCount 4 and
    // contract 1, a count of 3 passes. Without that contract only 1 passes.
    fun acceptsCount(count: Int): Boolean =
        count <= maxCount && count >= minCount && (count == 1 || batchContractVersion == 1)

    companion object {
        fun read(capabilities: JSONObject): List<ImageModelCapability> {
            // Everything is empty unless the seedream flag is on and the generation.imageModels
            // array exists.
            if (!capabilities.optBoolean("seedream")) return emptyList()
            val generation = capabilities.optJSONObject("generation") ?: return emptyList()
            val models = generation.optJSONArray("imageModels") ?: return emptyList()
            fun JSONObject.strings(name: String): List<String> =
                optJSONArray(name)?.let { array -> (0 until array.length()).map(array::optString).distinct() }.orEmpty()

            return (0 until models.length())
                .map { models.optJSONObject(it) }
                .mapNotNull { model ->
                    model ?: return@mapNotNull null
                    val provider = model.optString("provider")
                    val id = model.optString("id")
                    val qualities = model.strings("qualities")
                        .filter { quality -> quality == "1k标清" || quality == "2k高清" }
                    val modelRatios = model.strings("ratios")
                    // Filtering the canonical list keeps its order. For example, a model listing
                    // 9:16, 1:1 and 5:4 gets 1:1 then 9:16.
                    val ratios = imageGenerationRatios
                        .filter(modelRatios::contains)
                    val modes = setOf(CreationMode.TEXT_IMAGE, CreationMode.IMAGE_IMAGE, CreationMode.STYLE_REDRAW)
                        .filter { mode -> mode.name in model.strings("modes") }
                        .toSet()
                    // The reported single-image counts must be exactly 1, or the model is dropped.
                    // The real maximum comes from batchMaxCount instead.
                    val batchCapabilityComplete = model.optInt("minCount") == 1 &&
                        model.optInt("maxCount") == 1
                    val serverSingleImageBatch = model.optInt("batchContractVersion") == 1 &&
                        model.optString("batchMode") == "SERVER_SINGLE_IMAGE_JOBS" &&
                        model.optInt("batchMaxCount") in 2..9
                    provider.takeIf { it == "SEEDREAM" && id.isNotBlank() &&
                        qualities.isNotEmpty() && ratios.isNotEmpty() && modes.isNotEmpty() &&
                        batchCapabilityComplete }
                        ?.let {
                        ImageModelCapability(
                            provider = provider,
                            id = id,
                            name = model.optString("name").ifBlank { id },
                            qualities = qualities,
                            ratios = ratios,
                            modes = modes,
                            defaultModel = model.optBoolean("defaultModel"),
                            baseCreditsPerImage = model.optLong("baseCreditsPerImage")
                                .takeIf { it in 1L..10_000L },
                            minCount = 1,
                            maxCount = if (serverSingleImageBatch) model.getInt("batchMaxCount")
                                else 1,
                            maxImageReferences = model.optInt("maxImageReferences").coerceIn(1, 10),
                            maxRedrawReferences = 1,
                            batchContractVersion = if (serverSingleImageBatch) 1 else 0,
                            supportsArkImageReferences = capabilities
                                .optBoolean("seedreamArkImageReferences") &&
                                CreationMode.IMAGE_IMAGE in modes
                        )
                    }
                }
                .distinctBy { it.key }
        }
    }
}

fun selectedImageModel(
    models: List<ImageModelCapability>,
    selectedKey: String,
    allowDefault: Boolean
): ImageModelCapability? = when {
    // A non-blank key that matches nothing yields null; it never falls back to the default model.
    selectedKey.isNotBlank() -> models.firstOrNull { it.key == selectedKey }
    !allowDefault -> null
    else -> models.firstOrNull(ImageModelCapability::defaultModel) ?: models.firstOrNull()
}

/**
 * Parsing the serialized text gives a separate object, so removals leave the caller's body
 * unchanged.
 */
fun imageGenerationBody(body: JSONObject): JSONObject = JSONObject(body.toString()).apply {
    listOf("duration", "audio", "camera", "cost").forEach(::remove)
    // Image-to-image requests keep their asset references unless the list is empty
    val keepImageReferences = optString("mode") == "IMAGE_IMAGE" &&
        optJSONArray("assetReferences")?.length() != 0
    if (!keepImageReferences) remove("assetReferences")
}
