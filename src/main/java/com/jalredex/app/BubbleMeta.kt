package com.jalredex.app

/**
 * Pairs a message id with its seq value; visible only within this file.
 */
private data class BubbleMeta(
    val messageId: Int,
    val seq: Int,
)
