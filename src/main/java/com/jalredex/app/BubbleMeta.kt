package com.jalredex.app

/**
 * Pairs a message id with its seq value.
 */
data class BubbleMeta(
    val messageId: Int,
    val seq: Int,
)
