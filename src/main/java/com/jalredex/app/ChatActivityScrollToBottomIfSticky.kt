/*
 * Scrolls to the bottom after a bulk load, but only while the activity's stickToBottom flag is
 * set.
 */
package com.jalredex.app

/** 若仍吸附底部则滚到底。 */
class ChatActivityScrollToBottomIfSticky(
    private val activity: ChatActivity
) {
    suspend fun run() {
        if (activity.stickToBottom) activity.scrollChatToBottomAfterBulkLoad()
    }
}
