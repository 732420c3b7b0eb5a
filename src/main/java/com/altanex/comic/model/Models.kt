/*
 * Fixed sample lists of four artworks and four work items, built positionally with theme colors
 * and a few explicit ARGB colors.
 */
package com.altanex.comic.model

import androidx.compose.ui.graphics.Color
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.lime
import com.altanex.comic.ui.theme.violet

/**
 * Ids 1 to 4 are unique here, but artworks 1 and 4 share a title, so the title cannot serve as a
 * key.
 */
val demoArtworks = listOf(
    Artwork(1, "穿越时空的爱恋", "丸子", "1223", 1.26f, listOf(violet, cyan, Color(0xFF17213D)), "二次元", "雨夜中的机械少女穿过霓虹街区，电影级冷暖对比。"),
    Artwork(2, "二次元的一天", "陈晓", "989", .82f, listOf(cyan, Color(0xFFE9D9A8), Color(0xFF23465A)), "国漫", "盛夏海岸、白色衬衫与缓慢掠过镜头的风。"),
    Artwork(3, "初恋这件事", "我爱动漫", "890", 1.12f, listOf(coral, violet, Color(0xFF28151B)), "赛博动漫", "红色荒原尽头，一座悬浮城市正在苏醒。"),
    Artwork(4, "穿越时空的爱恋", "关关", "789", .90f, listOf(lime, Color(0xFF31535A), Color(0xFF101613)), "二次元", "侦探与黑猫在午夜接下了一桩没有委托人的案件。")
)

/**
 * Progress appears only inside the status text, as in the third item, and not as a separate
 * number.
 */
val demoWorks = listOf(
    WorkItem(1, "月面列车 · 预告片", "动态视频", "今天 14:32", "已完成", listOf(violet, cyan)),
    WorkItem(2, "雨巷第七页", "漫画生图", "昨天 22:18", "已完成", listOf(coral, violet)),
    WorkItem(3, "失重花园", "动态视频", "07月26日", "生成中 68%", listOf(lime, cyan)),
    WorkItem(4, "黑潮角色设定", "漫画生图", "07月24日", "草稿", listOf(Color.Gray, violet))
)
