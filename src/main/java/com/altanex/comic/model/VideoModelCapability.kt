/*
 * Shared quality, ratio and duration constants for video generation, plus helpers that pick a
 * quality, resolve the selected model, and map provider codes to labels and storage paths.
 */
package com.altanex.comic.model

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

// Only a Seedance generation whose model is still offered can skip model selection.
fun generationRequiresModelSelection(
    provider: String,
    model: String,
    models: List<VideoModelCapability>,
): Boolean {
    return provider != "SEEDANCE" ||
        models.none { it.provider == provider && it.id == model }
}
