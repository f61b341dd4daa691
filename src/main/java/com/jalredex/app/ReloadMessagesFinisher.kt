package com.jalredex.app

internal class ReloadMessagesFinisher(private val activity: ChatActivity) {
    fun run() {
        // Only scrolls down if the view was already stuck to the bottom.
        if (activity.stickToBottom) {
            activity.scrollChatToBottomAfterBulkLoad()
        }
        activity.applyDissolvedUi()
    }
}
