/*
 * The login method a user chose when accepting the first-launch privacy notice: the carrier's
 * one-click sign-in or an SMS code.
 */
package com.altanex.comic.data

enum class FirstLaunchLoginMethod {
    CARRIER,
    SMS,
}
