/*
 * After a local send, scrolls the chat to the bottom and then calls markReadCaughtUp with the
 * token, doing nothing at all once the activity is finishing.
 */
package com.jalredex.app

/** 若 Activity 未结束，滚到底部并 markReadCaughtUp。 */
class ChatActivityAppendNewMessageTask(
    private val activity: ChatActivity,
    private val token: String
) {
    suspend fun run() {
        if (activity.isFinishing) return
        activity.scrollChatToBottomAfterLocalSend()
        activity.markReadCaughtUp(token)
    }
}
