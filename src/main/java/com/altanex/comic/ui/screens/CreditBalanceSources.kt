/*
 * Splits a credit total into membership, recharge, gift and leftover parts, and checks that they
 * add up to it exactly.
 */
package com.altanex.comic.ui.screens

data class CreditBalanceSources(
    val membership: Long,
    val recharge: Long,
    val gift: Long,
    val unknown: Long = 0
) {
    fun matches(total: Long): Boolean {
        // Subtracting in stages instead of summing avoids Long overflow; e.g. total 100 with 60,
        // 30 and 5 requires unknown to be exactly 5.
        if (
            membership < 0
            || recharge < 0
            || gift < 0
            || unknown < 0
            || total < 0
            || membership > total
            || recharge > total - membership
            || gift > total - membership - recharge
            || unknown != total - membership - recharge - gift
        ) return false
        return true
    }
}
