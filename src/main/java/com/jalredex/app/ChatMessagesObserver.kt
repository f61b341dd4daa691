package com.jalredex.app

internal class ChatMessagesObserver(private val activity: ChatActivity) {
    /**
     * Returns only when the DAO flow completes. Cancelling the calling coroutine stops it.
     */
    suspend fun observe() {
        val mapped = MappedChatRowsFlow(
            activity.db.chatMessageDao().observeByConversation(activity.conversationId),
            activity,
        )
        mapped.collect(ChatRowsCollector(activity))
    }
}
