/*
 * Invoked as a no-argument function, makes this message's id, type and content the activity's
 * pending quote.
 */
package com.jalredex.app

/** 以该消息设置待发送的引用。 */
class ChatActivitySetQuoteAction(
    private val activity: ChatActivity,
    private val id: Int,
    private val type: String,
    private val content: String
) : () -> Unit {
    override fun invoke() {
        activity.setPendingQuoteFromMessage(id, type, content)
    }
}
