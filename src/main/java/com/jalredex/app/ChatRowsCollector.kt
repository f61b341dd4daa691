package com.jalredex.app

import kotlinx.coroutines.flow.FlowCollector

internal class ChatRowsCollector(
    private val activity: ChatActivity,
) : FlowCollector<List<ChatRow>> {
    /**
     * Each emission is a complete row list, handed straight to the activity.
     */
    override suspend fun emit(value: List<ChatRow>) {
        activity.submitChatRowsFromStore(value)
    }
}
