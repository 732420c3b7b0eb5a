/*
 * Signals that shared content needs the user's review confirmation.
 */
package com.altanex.comic.data

class ShareReviewConfirmationRequired : RuntimeException("请确认将分享内容送审")
