/*
 * Validates and assembles video-generation requests in which library assets are sent as
 * text-to-video requests. The editor may show image-to-video, but once assets are attached,
 * requestMode and ratios treat the request as TEXT_VIDEO and limit it to the fixed editor ratios.
 * error checks an editor state and returns the first user-facing message, or null if it passes.
 * requestBody repeats the model, quality and ratio checks, runs error, then merges uploaded
 * references, assets and the request key into the spec's JSON. Local references must be uploaded
 * before requestBody, since it requires their count to match.
 */
package com.altanex.comic.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SeedanceReferenceContract {

    fun supportsAssets(mode: CreationMode, model: VideoModelCapability?): Boolean {
        // Asset requests go out as TEXT_VIDEO (see requestMode), so the model must offer that mode
        // even when the editor is in IMAGE_VIDEO; a null model gives false.
        return mode in setOf(CreationMode.TEXT_VIDEO, CreationMode.IMAGE_VIDEO) &&
            model?.supportsAssetReferences == true &&
            model.modes.contains(CreationMode.TEXT_VIDEO)
    }

    fun supportsEditorMode(mode: CreationMode, model: VideoModelCapability): Boolean {
        return when (mode) {
            // A model whose only ratios are "4:3" and "21:9" fails here, because none of the fixed
            // editor ratios is present.
            CreationMode.TEXT_VIDEO -> model.modes.contains(mode) &&
                model.qualitiesFor(mode).isNotEmpty() &&
                fixedVideoEditorRatios.any { it in model.ratios }
            // IMAGE_VIDEO can still be offered through asset references when the model lacks the
            // mode itself.
            CreationMode.IMAGE_VIDEO -> model.modes.contains(mode) || supportsAssets(mode, model)
            else -> model.modes.contains(mode)
        }
    }

    fun requestMode(
        editorMode: CreationMode,
        assets: List<ArkAssetReference>
    ): CreationMode {
        // IMAGE_VIDEO with one Image asset becomes TEXT_VIDEO; with no assets it stays
        // IMAGE_VIDEO.
        return if (editorMode == CreationMode.IMAGE_VIDEO && assets.isNotEmpty()) {
            CreationMode.TEXT_VIDEO
        } else {
            editorMode
        }
    }

    fun ratios(
        editorMode: CreationMode,
        assets: List<ArkAssetReference>,
        model: VideoModelCapability
    ): List<String> {
        return if (editorMode == CreationMode.IMAGE_VIDEO && assets.isNotEmpty()) {
            // Keeps the fixed-ratio order and drops any the model lacks, so asset-backed image
            // video never offers "adaptive" or the other extra ratios.
            fixedVideoEditorRatios.filter { it in model.ratios }
        } else {
            model.ratiosFor(editorMode)
        }
    }

    fun error(
        editorMode: CreationMode,
        localReferenceCount: Int,
        assets: List<ArkAssetReference>,
        model: VideoModelCapability?,
        ratio: String = ""
    ): String? {
        // This check is skipped when model is null, so later checks decide.
        model?.let {
            if (requestMode(editorMode, assets) !in it.modes) {
                return "当前模型不支持此输入方式，请选择素材库参考或其他模型"
            }
        }
        if (assets.isNotEmpty()) {
            if (!supportsAssets(editorMode, model)) {
                return "当前模型不支持多素材参考，请重新选择模型或素材"
            }
            // Even one local image conflicts with library assets.
            if (localReferenceCount != 0) {
                return "本机图片不能与素材库参考混用，请先移除其中一组"
            }
            // Each asset's role must equal the one expected for its type, e.g. an Image asset
            // needs "reference_image".
            if (assets.any { it.role != when (it.type) {
                    "Image" -> "reference_image"; "Video" -> "reference_video"; "Audio" -> "reference_audio"; else -> ""
                } }
            ) {
                return "参考素材用途无效，请重新选择"
            }
            // Model-specific reference rules run only after the generic checks pass, and their
            // message is returned unchanged.
            model?.referenceError(assets)?.let { return it }
            if (editorMode == CreationMode.IMAGE_VIDEO &&
                assets.none { it.type in setOf("Image", "Video") }
            ) {
                return "图生视频需要至少一张图片或一段视频参考"
            }
            return null
        }
        return when (editorMode) {
            CreationMode.TEXT_VIDEO -> if (localReferenceCount == 0) null else "参考素材请从素材库选择"
            CreationMode.IMAGE_VIDEO -> {
                // With no model the limit is 1, so two local images are rejected by the next
                // branch.
                val limit = model?.imageVideoLocalLimit(ratio) ?: 1
                when {
                    localReferenceCount == 0 -> "请至少选择 1 张参考图"
                    localReferenceCount !in 1..limit -> "当前比例最多支持 $limit 张参考图，请移除多余图片"
                    else -> null
                }
            }
            // Exactly two local images are needed, one for the first frame and one for the last.
            CreationMode.FRAME_VIDEO -> if (localReferenceCount == 2) null
            else "首尾帧生成需要同时选择首帧和尾帧图片"
            else -> "当前模式不支持视频生成"
        }
    }

    @Throws(JSONException::class)
    fun requestBody(
        spec: GenerationSpec,
        uploadedReferences: JSONArray,
        requestKey: String,
        model: VideoModelCapability
    ): JSONObject {
        // Every failure here, including the message from error, is thrown as
        // IllegalArgumentException, so callers catch one exception type.
        require(spec.provider == model.provider && spec.model == model.id) {
            "当前模型已改变，请重新选择"
        }
        // The allowed qualities depend on whether any library or local references are attached.
        require(
            spec.quality in model.qualitiesFor(
                spec.mode,
                spec.assetReferences.isNotEmpty() || spec.references.isNotEmpty()
            )
        ) {
            "当前模型或参考方式不支持所选清晰度"
        }
        require(spec.ratio in ratios(spec.mode, spec.assetReferences, model)) {
            "当前模型不支持所选比例"
        }
        error(
            spec.mode,
            spec.references.size,
            spec.assetReferences,
            model,
            spec.ratio
        )?.let { throw IllegalArgumentException(it) }
        val mode = requestMode(spec.mode, spec.assetReferences)
        require(mode in model.modes) { "当前模型不支持所选生成模式" }
        // Requires one uploaded entry per local reference.
        require(uploadedReferences.length() == spec.references.size) { "参考图尚未上传完成" }
        return spec.json()
            .put("mode", mode.name)
            .put("references", uploadedReferences)
            .put(
                "assetReferences",
                JSONArray(spec.assetReferences.map { it.json() })
            )
            .put("requestKey", requestKey)
            .apply { remove("cost") }
    }
}
