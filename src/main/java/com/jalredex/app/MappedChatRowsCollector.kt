package com.jalredex.app

import com.jalredex.app.db.ChatMessageEntity

import kotlinx.coroutines.flow.FlowCollector

internal class MappedChatRowsCollector(
    private val collector: FlowCollector<List<ChatRow>>,
    private val activity: ChatActivity,
) : FlowCollector<List<ChatMessageEntity>> {
    /**
     * Turns each database snapshot into chat rows, in the collecting coroutine, before passing it
     * on.
     */
    override suspend fun emit(value: List<ChatMessageEntity>) {
        collector.emit(activity.entitiesToChatRows(value))
    }
}
