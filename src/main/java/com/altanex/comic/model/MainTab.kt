/*
 * Navigation tabs with display labels; CREATE alone has an empty label.
 */
package com.altanex.comic.model

enum class MainTab(val label: String) { HOME("首页"), COMMUNITY("社区"), CREATE(""), LIBRARY("资产"), PROFILE("我的") }
