/*
 * Handles one pushed message: prefetches the sender's avatar, upserts it into the list, then on
 * the main thread keeps the list pinned to the bottom and marks the chat read.
 */
package com.jalredex.app

import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatActivity.handleIncomingMessage(msgObj: JsonObject) {
    prefetchSenderAvatarForMessage(msgObj)
    upsertMessageFromJson(msgObj)
    withContext(Dispatchers.Main) {
        if (isFinishing) return@withContext
        // With no session token, nothing is scrolled or marked read.
        val t = Session.token(this@handleIncomingMessage) ?: return@withContext
        if (stickToBottom) {
            scrollChatToBottomIfNear()
            // Repeats the near-bottom scroll once 220 ms later, unless the activity is finishing
            // by then.
            binding.msgList.postDelayed({
                if (!isFinishing) scrollChatToBottomIfNear()
            }, 220)
        }
        markReadCaughtUp(t)
    }
}
