/*
 * Pairs a message id with a label, compared by value.
 */
package com.jalredex.app

internal data class PendingQuote(
    val messageId: Int,
    val label: String,
)
