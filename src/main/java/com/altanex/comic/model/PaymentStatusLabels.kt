/*
 * Maps order, refund and close status codes to display text, and each map has an else branch so
 * unknown codes still get text. The two-argument label shows a pending order with a close request
 * in flight as closing instead of pending.
 */
package com.altanex.comic.model

object PaymentStatusLabels {
    fun label(status: String): String = when (status) {
        "PAID" -> "已支付"
        "PENDING" -> "待支付"
        "CLOSED" -> "已关闭"
        else -> "状态待确认"
    }

    /**
     * Only PENDING qualifies, so a PAID order with a REQUESTED close state keeps its paid label.
     */
    fun closing(status: String, closeState: String): Boolean =
        status == "PENDING" && closeState in setOf("REQUESTED", "DISPATCHING", "UNKNOWN")

    fun label(status: String, closeState: String): String =
        if (closing(status, closeState)) "关闭中" else label(status)

    fun refund(status: String): String = when (status) {
        "SUBMITTING" -> "退款提交中，尚未到账"
        "REQUESTED" -> "退款已受理，尚未到账"
        "SUCCEEDED" -> "平台已确认退款"
        "NONE" -> "未申请退款"
        "UNKNOWN" -> "退款结果待核对"
        "PROCESSING" -> "退款中"
        "FAILED" -> "退款失败，请联系客服核对"
        else -> "退款状态待核对"
    }

    fun close(status: String): String = when (status) {
        "DISPATCHING" -> "关单提交中"
        "REQUESTED" -> "关单已受理，待平台确认"
        "NONE" -> "未申请关单"
        "PAID" -> "平台已确认支付"
        "UNKNOWN" -> "关单结果待核对，请勿重复付款"
        "CLOSED" -> "订单已确认关闭"
        else -> "关单状态待核对"
    }

    /**
     * Server permission alone is not enough; the order must also be PENDING.
     */
    fun mayClose(status: String, serverAllows: Boolean): Boolean = status == "PENDING" && serverAllows

    /**
     * The whole string must be exactly 32 lowercase hex characters, so uppercase or padded ids
     * fail.
     */
    fun validOrderId(value: String): Boolean = value.matches(Regex("[a-f0-9]{32}"))
}
