package com.jalredex.app

internal class ReplaceMessagesResetSeen(private val activity: ChatActivity) {
    /**
     * After a full replace, -1 restarts the max-sequence tracking from scratch.
     */
    fun run() { activity.chatRowsMaxSeqSeen = -1 }
}
