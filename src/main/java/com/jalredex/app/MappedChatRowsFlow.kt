package com.jalredex.app

import com.jalredex.app.db.ChatMessageEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect call starts a new upstream collection and maps every emitted entity list to rows.
 */
internal class MappedChatRowsFlow(
    private val upstream: Flow<List<ChatMessageEntity>>,
    private val activity: ChatActivity,
) : Flow<List<ChatRow>> {
    override suspend fun collect(collector: FlowCollector<List<ChatRow>>) {
        upstream.collect(MappedChatRowsCollector(collector, activity))
    }
}
