/*
 * Lists creation modes, each with a display label, an English eyebrow caption, whether its output
 * is video and whether it needs a reference input.
 */
package com.altanex.comic.model

enum class CreationMode(val label: String, val eyebrow: String, val isVideo: Boolean, val requiresReference: Boolean) {
    TEXT_VIDEO("文生视频", "TEXT TO VIDEO", true, false),
    IMAGE_VIDEO("图生视频", "IMAGE TO VIDEO", true, true),
    FRAME_VIDEO("首尾帧", "FIRST AND LAST FRAME", true, true),
    TEXT_IMAGE("文生图片", "TEXT TO IMAGE", false, false),
    IMAGE_IMAGE("图生图片", "IMAGE TO IMAGE", false, true),
    STYLE_REDRAW("风格重绘", "STYLE REDRAW", false, true),
    COMIC("漫画生成", "AI COMIC", false, false),
}
