/*
 * Turns an asset's enabled flag and its status, operation-state and type strings into a
 * selectability check and display labels, using exact case-sensitive matches.
 */
package com.altanex.comic.model

object ArkAssetAvailability {
    /**
     * All four must hold, so an Active Image still SUBMITTING is unselectable.
     */
    fun selectable(enabled: Boolean, status: String, operationState: String, type: String): Boolean {
        return enabled && status == "Active" && operationState == "READY" && type in listOf("Image", "Video", "Audio")
    }

    fun groupReady(operationState: String): Boolean = operationState == "READY"

    fun typeLabel(type: String): String = when (type) {
        "Image" -> "图片"
        "Video" -> "视频"
        "Audio" -> "音频"
        else -> "未知类型"
    }

    /**
     * operationState decides first; status only refines READY.
     */
    fun statusLabel(status: String, operationState: String): String = when (operationState) {
        "SUBMITTING" -> "提交中"
        "READY" -> when (status) {
            "Active" -> "可使用"
            "Processing" -> "处理中"
            "Failed" -> "处理失败"
            else -> "等待状态更新"
        }
        "FAILED" -> "处理失败"
        "DELETING" -> "删除中"
        "DELETED" -> "已删除"
        "UNKNOWN", "DELETE_UNKNOWN" -> "结果待核对"
        else -> "尚未就绪"
    }
}
