/*
 * Maps each navigation destination to layout limits: one predicate groups the three work pager
 * destinations, and a width function returns the widest a destination's page may grow. The width
 * depends on the destination and, only for the main page, on the selected main tab. A value of
 * Dp.Infinity means no cap.
 */
package com.altanex.comic.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.altanex.comic.model.MainTab

// isWorkPager answers whether a destination is one of the work pager pages.
private val Destination.isWorkPager: Boolean
    get() = this == Destination.COMMUNITY_WORK || this == Destination.HOME_WORK || this == Destination.PROFILE_VIDEO

@JvmName("isWorkPagerOf") internal fun isWorkPager(destination: Destination): Boolean = destination.isWorkPager
@JvmName("isWorkPagerCall") internal fun Destination.isWorkPager(): Boolean = isWorkPager

// pageWidth answers how wide a page is allowed to grow. The create tab of the main page is
// capped at 720dp, the other pages are either unbounded or capped at 640dp.
private fun Destination.pageWidth(tab: MainTab): Dp {
    // The when has no else branch, so it must name every Destination value; a new destination will
    // not compile until it is placed in one of the groups.
    return when (this) {
        // The tab only matters here: MAIN with CREATE yields 720.dp, and MAIN with any other tab
        // yields Dp.Infinity.
        Destination.MAIN -> if (tab == MainTab.CREATE) 720.dp else Dp.Infinity

        // These pages fill the available width, including the three destinations that isWorkPager
        // groups.
        Destination.SEARCH,
        Destination.CREATOR_PROFILE,
        Destination.WORK_DETAIL,
        Destination.COMMENTS,
        Destination.FAVORITES,
        Destination.TEMPLATES,
        Destination.POPULAR_WORKS,
        Destination.SERVER_CATALOG,
        Destination.SERVER_WORK,
        Destination.COMMUNITY_WORK,
        Destination.HOME_WORK,
        Destination.PROFILE_VIDEO,
        Destination.SERVER_CREATOR,
        Destination.SERVER_MINE,
        Destination.SERVER_LIKES,
        Destination.SERVER_LIBRARY,
        Destination.GENERATION_PROGRESS -> Dp.Infinity

        // All of these share one 640.dp cap, which is 80dp narrower than the create tab.
        Destination.LOGIN,
        Destination.NOTIFICATIONS,
        Destination.SETTINGS,
        Destination.MEMBERSHIP,
        Destination.FEEDBACK,
        Destination.REPORT,
        Destination.SHARE,
        Destination.WORK_MANAGE,
        Destination.GENERATION_HISTORY,
        Destination.TASKS,
        Destination.CREDIT_DETAILS,
        Destination.ACCOUNT_PROFILE,
        Destination.PRIVACY_SECURITY,
        Destination.HELP_CENTER,
        Destination.POLICIES,
        Destination.QUALITY,
        Destination.LANGUAGE,
        Destination.CHECKOUT,
        Destination.NOTICE_DETAIL,
        Destination.PRIVACY_REQUESTS,
        Destination.SECURITY_DETAIL,
        Destination.WORK_PARAMETERS,
        Destination.CREDIT_RECHARGE,
        Destination.CONNECTIONS,
        Destination.PUBLISH,
        Destination.SERVER_TICKETS,
        Destination.SERVER_ORDERS -> 640.dp
    }
}

@JvmName("pageWidthOf") internal fun pageWidth(destination: Destination, tab: MainTab): Dp = destination.pageWidth(tab)
