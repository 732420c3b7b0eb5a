/*
 * Shared quality, ratio and duration constants for video generation, plus helpers that pick a
 * quality, resolve the selected model, and map provider codes to labels and storage paths.
 */
package com.altanex.comic.model

import org.json.JSONArray
import org.json.JSONObject

val videoGenerationQualities = listOf("480P", "720P")
val premiumVideoQualities = listOf("1080P", "4K")
val textVideoGenerationQualities = videoGenerationQualities + premiumVideoQualities
/**
 * Reference qualities add 1080P but never 4K.
 */
internal val referenceVideoGenerationQualities = videoGenerationQualities + "1080P"
val fixedVideoEditorRatios = listOf("9:16", "16:9", "1:1")
val videoEditorDuration = 5..15
internal val supportedVideoRatios =
    fixedVideoEditorRatios + listOf("4:3", "3:4", "21:9", "adaptive")

fun hasVideoMembership(tier: String?): Boolean {
    return tier in setOf("GOLD", "PLATINUM", "DIAMOND", "BLACK")
}

fun preferredVideoQuality(
    requested: String,
    available: List<String> = videoGenerationQualities,
): String {
    // Tries the requested quality, then 720P, then the first available one, and returns an empty
    // string for an empty list; for example, requesting "4K" from the default list gives "720P".
    return requested.takeIf { it in available } ?: "720P".takeIf { it in available }
        ?: available.firstOrNull().orEmpty()
}

fun selectedVideoModel(
    models: List<VideoModelCapability>,
    selectedKey: String,
    allowDefault: Boolean,
): VideoModelCapability? {
    // A blank key selects the default model only when allowDefault is true; a non-blank key with
    // no match gives null.
    return if (selectedKey.isBlank()) {
        if (allowDefault) models.firstOrNull { it.defaultModel } else null
    } else {
        models.firstOrNull { it.key == selectedKey }
    }
}

fun generationProviderName(provider: String): String {
    return when (provider) {
        "SEEDANCE" -> "Seedance"
        "SEEDREAM" -> "Seedream"
        "MOCK", "SIMULATED" -> "云端模拟历史"
        "DEMO" -> "离线演示"
        else -> "历史生成（通道已移除）"
    }
}

/**
 * Mock, demo and unknown providers have no path and return null.
 */
fun generationProviderPath(provider: String): String? {
    return when (provider) {
        "SEEDANCE" -> "seedance/"
        "SEEDREAM" -> "seedream/"
        else -> null
    }
}

/** The provider path of this provider name, as generationProviderPath(provider). */
@JvmName("providerPathOf")
fun String.generationProviderPath(): String? = generationProviderPath(this)

// Only a Seedance generation whose model is still offered can skip model selection.
fun generationRequiresModelSelection(
    provider: String,
    model: String,
    models: List<VideoModelCapability>,
): Boolean {
    return provider != "SEEDANCE" ||
        models.none { it.provider == provider && it.id == model }
}

/**
 * Describes one video generation model as accepted by read, and answers which qualities, ratios,
 * durations, batch sizes and asset references the editor may offer for it. The defaults for modes,
 * maxCount and quality720Multiplier match what read yields when the JSON omits those keys.
 */
data class VideoModelCapability(
    val provider: String,
    val id: String,
    val name: String,
    val qualities: List<String>,
    val ratios: List<String>,
    val minDuration: Int,
    val maxDuration: Int,
    val firstFrameAdaptive: Boolean = false,
    val supportsAudio: Boolean = false,
    val supportsAssetReferences: Boolean = false,
    val maxImageReferences: Int = 0,
    val maxVideoReferences: Int = 0,
    val maxAudioReferences: Int = 0,
    val supportsAudioOnly: Boolean = false,
    val modes: Set<CreationMode> = setOf(CreationMode.TEXT_VIDEO, CreationMode.IMAGE_VIDEO, CreationMode.FRAME_VIDEO),
    val defaultModel: Boolean = false,
    val baseCreditsPerSecond: Long? = null,
    val quality720Multiplier: String? = "1",
    val maxCount: Int = 1,
    val batchContractVersion: Int = 0,
    val imageVideoRatios: List<String> = emptyList(),
    val imageVideoMaxLocalImages: Int = 1,
    val textVideoQualities: List<String>? = null,
    val referenceVideoQualities: List<String>? = null,
    val frameVideoRatios: List<String> = emptyList(),
    val privateReferenceStore: Boolean = false,
    val privateVideoPreview: Boolean = false,
) {
    /**
     * Identity of a model; read keeps only the first model for each provider and id pair.
     */
    val key: String get() = "$provider:$id"

    /**
     * Prefers a per-mode list over the general qualities list. A present but empty per-mode list
     * returns an empty result and does not fall back. Results keep the order of the global quality
     * lists, not the order in the JSON.
     */
    fun qualitiesFor(mode: CreationMode, hasReferences: Boolean = false): List<String> {
        if (mode == CreationMode.TEXT_VIDEO && !hasReferences) {
            textVideoQualities?.let { available ->
                return textVideoGenerationQualities.filter(available::contains)
            }
        } else if (mode.isVideo) {
            referenceVideoQualities?.let { available ->
                return referenceVideoGenerationQualities.filter(available::contains)
            }
        }
        // Reached when the mode has no per-mode list, or when that list is null.
        return videoGenerationQualities.filter(qualities::contains)
    }

    /**
     * With maxCount 3 and batchContractVersion 1, counts 1 to 3 pass. Without contract version 1,
     * only a count of 1 passes. read only sets maxCount above 1 when the contract is 1.
     */
    fun acceptsCount(count: Int): Boolean =
        count in 1..maxCount && (count == 1 || batchContractVersion == 1)

    /**
     * Precedence is a non-empty per-mode list first, then "adaptive" for image and frame modes on
     * first-frame-adaptive models, then the general ratios.
     */
    fun ratiosFor(mode: CreationMode): List<String> {
        if (mode == CreationMode.IMAGE_VIDEO && imageVideoRatios.isNotEmpty()) return imageVideoRatios
        if (mode == CreationMode.FRAME_VIDEO && frameVideoRatios.isNotEmpty()) return frameVideoRatios
        return if (firstFrameAdaptive && mode in setOf(CreationMode.IMAGE_VIDEO, CreationMode.FRAME_VIDEO)) {
            listOf("adaptive")
        } else {
            ratios
        }
    }

    /**
     * When imageVideoRatios is empty, every ratio gets a limit of 1.
     */
    fun imageVideoLocalLimit(ratio: String): Int =
        if (ratio in imageVideoRatios) imageVideoMaxLocalImages else 1

    /**
     * read guarantees minDuration <= maxDuration, so the range is valid. With 4..12, a value of 20
     * becomes 12 and 1 becomes 4.
     */
    fun duration(value: Int): Int = value.coerceIn(minDuration, maxDuration)

    /**
     * Intersects the model range with videoEditorDuration. For a model range of 2..20 and an
     * editor range of 4..15, this gives 4..15. For a model range of 2..3, upper (3) is below the
     * editor start, so the model's own 2..3 is returned instead of null. The result is null only
     * when minDuration exceeds the editor maximum.
     */
    internal fun editorDuration(): IntRange? {
        val upper = minOf(maxDuration, videoEditorDuration.last)
        if (minDuration > upper) return null
        val lower = if (upper < videoEditorDuration.first) minDuration
        else maxOf(minDuration, videoEditorDuration.first)
        return lower..upper
    }

    /**
     * Any type other than Video or Audio counts against the image limit.
     */
    fun referenceLimit(type: String): Int = when (type) {
        "Video" -> maxVideoReferences
        "Audio" -> maxAudioReferences
        else -> maxImageReferences
    }

    /**
     * Checks run in order and return the first failing message; null means the list is acceptable.
     * An empty list always passes, even for models without asset support.
     */
    fun referenceError(references: List<ArkAssetReference>): String? {
        if (references.isEmpty()) return null
        if (!supportsAssetReferences) return "当前模型不支持素材库参考"
        if (references.any {
                it.id.isBlank() || it.type !in setOf("Image", "Video", "Audio")
            }
        ) return "参考素材无效，请重新选择"
        // Ids must be unique across all types, not just within one type.
        if (references.map { it.id }.distinct().size != references.size) {
            return "参考素材无效，请重新选择"
        }
        val counts = references.groupingBy { it.type }.eachCount()
        // Each type's count is compared with its own limit, so a limit of 0 rejects any reference
        // of that type.
        if (listOf("Image", "Video", "Audio").any { (counts[it] ?: 0) > referenceLimit(it) }) {
            return "参考素材超过当前模型数量限制，请移除多余素材"
        }
        // Here the list is non-empty, so "none non-audio" means every reference is audio.
        return if (!supportsAudioOnly && references.none { it.type != "Audio" }) {
            "当前模型的音频参考需搭配图片或视频"
        } else {
            null
        }
    }

    companion object {
        /**
         * optString turns non-string elements into text. Blank entries and repeats are dropped,
         * and a null array gives an empty list.
         */
        private fun strings(value: JSONArray?): List<String> =
            value?.let { array ->
                (0 until array.length())
                    .map { array.optString(it) }
                    .filter(String::isNotBlank)
                    .distinct()
            }.orEmpty()

        /**
         * Only integral JSON numbers qualify. A value such as 2.0 prints as "2.0" and fails to
         * parse. Strings and values beyond Int range also give null.
         */
        private fun JSONObject.exactInt(key: String): Int? =
            (opt(key) as? Number)?.toString()?.toIntOrNull()

        /**
         * Reads generation.videoModels and keeps only entries that pass every check below. Entries
         * that are not objects or fail a check are skipped, not reported.
         */
        fun read(capabilities: JSONObject): List<VideoModelCapability> {
            val models = capabilities
                .optJSONObject("generation")
                ?.optJSONArray("videoModels") ?: return emptyList()
            return (0 until models.length()).mapNotNull { index ->
                val model = models.optJSONObject(index) ?: return@mapNotNull null
                val provider = model.optString("provider")
                val id = model.optString("id")
                val qualities = videoGenerationQualities.filter(
                    strings(model.optJSONArray("qualities"))::contains
                )
                // An absent key yields null, so qualitiesFor falls back. A present key that is not
                // an array yields an empty list, which disables fallback.
                val textVideoQualities = if (model.has("textVideoQualities")) {
                    strings(model.optJSONArray("textVideoQualities"))
                } else {
                    null
                }
                val referenceVideoQualities = model.optJSONArray("referenceVideoQualities")
                    ?.let(::strings)
                val supported = strings(model.optJSONArray("ratios"))
                // Ratios outside supportedVideoRatios are discarded, and the order follows that
                // list.
                val ratios = supportedVideoRatios.filter(supported::contains)
                val minDuration = model.optInt("minDuration")
                val maxDuration = model.optInt("maxDuration")
                // Requires provider SEEDANCE and a top-level seedance flag. Missing durations read
                // as 0 and fail the minimum of 1.
                if (provider != "SEEDANCE" ||
                    !capabilities.optBoolean("seedance") ||
                    id.isBlank() || qualities.isEmpty() || ratios.isEmpty() ||
                    minDuration < 1 || maxDuration < minDuration || maxDuration > 60
                ) return@mapNotNull null
                val defaultModes = setOf(
                    CreationMode.TEXT_VIDEO,
                    CreationMode.IMAGE_VIDEO,
                    CreationMode.FRAME_VIDEO
                )
                // A modes key whose names match none of the three defaults produces an empty set,
                // and the model is dropped on the next line.
                val modes = if (model.has("modes")) {
                    val declared = strings(model.optJSONArray("modes"))
                    defaultModes.filter { it.name in declared }.toSet()
                } else {
                    defaultModes
                }
                if (modes.isEmpty()) return@mapNotNull null
                // A present maxCount must be exactly the integer 1, or the model is rejected. The
                // batch size comes only from batchMaxCount.
                if (model.has("maxCount") && (model.exactInt("maxCount") != 1)) {
                    return@mapNotNull null
                }
                // All four conditions must hold. The comparison with true needs a JSON boolean;
                // the string "true" does not count.
                val batchContractVersion = if (
                    model.exactInt("batchContractVersion") == 1 &&
                    model.optString("batchMode") == "SERVER_SINGLE_VIDEO_JOBS" &&
                    model.exactInt("batchMaxCount") in 2..4 &&
                    model.opt("batchRequiresMembership") == true
                ) 1 else 0
                // An absent key means "1". A present value that is not a string, or that
                // multiplierHundredths rejects, becomes null rather than "1".
                val quality720Multiplier = if (model.has("quality720Multiplier")) {
                    model.opt("quality720Multiplier")
                        .let { it as? String }
                        ?.takeIf { GenerationPricePolicy.multiplierHundredths(it) != null }
                } else {
                    "1"
                }
                // Each list must lie in the JSON list, in fixedVideoEditorRatios and in the
                // model's own ratios, and keeps fixedVideoEditorRatios order.
                val imageVideoRatios = fixedVideoEditorRatios.filter {
                    it in strings(model.optJSONArray("imageVideoRatios")) && it in ratios
                }
                val frameVideoRatios = fixedVideoEditorRatios.filter {
                    it in strings(model.optJSONArray("frameVideoRatios")) && it in ratios
                }
                // Applies only when image ratios exist and the value is 1 to 7; anything else
                // gives 1.
                val imageVideoMaxLocalImages = model.exactInt("imageVideoMaxLocalImages")
                    ?.takeIf { imageVideoRatios.isNotEmpty() && it in 1..7 } ?: 1
                // A blank name falls back to the id. Negative reference limits become 0. A missing
                // baseCreditsPerSecond reads as 0 and, like any value outside 1 to 10000, becomes
                // null.
                VideoModelCapability(
                    provider = provider,
                    id = id,
                    name = model.optString("name").takeIf(String::isNotBlank) ?: id,
                    qualities = qualities,
                    ratios = ratios,
                    minDuration = minDuration,
                    maxDuration = maxDuration,
                    firstFrameAdaptive = model.optBoolean("firstFrameAdaptive"),
                    supportsAudio = model.optBoolean("supportsAudio"),
                    supportsAssetReferences = model.optBoolean("supportsAssetReferences"),
                    maxImageReferences = model.optInt("maxImageReferences").coerceAtLeast(0),
                    maxVideoReferences = model.optInt("maxVideoReferences").coerceAtLeast(0),
                    maxAudioReferences = model.optInt("maxAudioReferences").coerceAtLeast(0),
                    supportsAudioOnly = model.optBoolean("supportsAudioOnly"),
                    modes = modes,
                    defaultModel = model.optBoolean("defaultModel"),
                    baseCreditsPerSecond = model.optLong("baseCreditsPerSecond")
                        .takeIf { it in 1L..10000L },
                    quality720Multiplier = quality720Multiplier,
                    maxCount = if (batchContractVersion == 1) {
                        // batchContractVersion 1 already required batchMaxCount to be 2 to 4, so
                        // this value is present.
                        checkNotNull(model.exactInt("batchMaxCount"))
                    } else {
                        1
                    },
                    batchContractVersion = batchContractVersion,
                    imageVideoRatios = imageVideoRatios,
                    imageVideoMaxLocalImages = imageVideoMaxLocalImages,
                    textVideoQualities = textVideoQualities,
                    referenceVideoQualities = referenceVideoQualities,
                    frameVideoRatios = frameVideoRatios,
                    privateReferenceStore = model.optBoolean("privateReferenceStore"),
                    privateVideoPreview = model.optBoolean("privateVideoPreview"),
                )
            }.distinctBy { it.key }
        }
    }
}
