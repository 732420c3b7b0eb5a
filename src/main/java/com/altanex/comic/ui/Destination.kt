/*
 * Enumerates every navigation target the UI can show, from the main tabs through detail, settings,
 * payment and server-backed screens. AccountEntry uses it to choose where an account flow lands.
 */
package com.altanex.comic.ui

/**
 * Ordinals follow declaration order, so inserting or reordering entries changes any stored ordinal
 * value.
 */
enum class Destination {
    MAIN, LOGIN, NOTIFICATIONS, SETTINGS, MEMBERSHIP, WORK_DETAIL, FEEDBACK, REPORT, SEARCH,
    CREATOR_PROFILE, COMMENTS, SHARE, WORK_MANAGE, FAVORITES, GENERATION_HISTORY,
    TASKS, CREDIT_DETAILS, GENERATION_PROGRESS, ACCOUNT_PROFILE, PRIVACY_SECURITY,
    HELP_CENTER, POLICIES, QUALITY, LANGUAGE,
    CHECKOUT, NOTICE_DETAIL, PRIVACY_REQUESTS, SECURITY_DETAIL,
    WORK_PARAMETERS, CREDIT_RECHARGE, CONNECTIONS, TEMPLATES, PUBLISH,
    SERVER_WORK, COMMUNITY_WORK, HOME_WORK, PROFILE_VIDEO,
    SERVER_CREATOR, SERVER_MINE, SERVER_LIKES, POPULAR_WORKS,
    SERVER_CATALOG, SERVER_LIBRARY, SERVER_TICKETS, SERVER_ORDERS,
}
