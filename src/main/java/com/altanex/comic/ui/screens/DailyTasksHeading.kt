/*
 * Supplies a fixed lazy-list row: a section heading for daily tasks, noting that they refresh at
 * midnight.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.components.SectionHeading

internal object DailyTasksHeading {
    val content: @Composable LazyItemScope.() -> Unit = {
        SectionHeading(title = "每日任务", subtitle = "每日 00:00 刷新")
    }
}
