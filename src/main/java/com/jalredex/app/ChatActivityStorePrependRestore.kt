/*
 * Stores firstPos, added and offset, in that order, as one Triple in pendingChatPrependRestore,
 * replacing any previous value.
 */
package com.jalredex.app

/** 记录向上加载后的滚动锚点。 */
class ChatActivityStorePrependRestore(
    private val activity: ChatActivity,
    private val firstPos: Int,
    private val added: Int,
    private val offset: Int
) {
    suspend fun run() {
        activity.pendingChatPrependRestore = Triple(firstPos, added, offset)
    }
}
