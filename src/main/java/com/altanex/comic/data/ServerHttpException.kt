/*
 * Wraps an HTTP status in an exception; requoting needs a certain 4xx status other than 408.
 */
package com.altanex.comic.data

class ServerHttpException(val status: Int, message: String) : IllegalStateException(message)

fun generationCanRequote(status: Int, wasUncertain: Boolean): Boolean =
    !wasUncertain && status in 400..499 && status != 408
