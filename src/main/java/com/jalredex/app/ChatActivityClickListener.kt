/*
 * Forwards a chat row's click to the static ChatActivity.handleRowClick, along with the clicked
 * view and the message id, position, type and content captured at construction.
 */
package com.jalredex.app

import android.view.View

/** 将点击事件转交 ChatActivity 处理。 */
class ChatActivityClickListener(
    private val messageId: Int?,
    private val position: Int,
    private val activity: ChatActivity,
    private val type: String,
    private val content: String
) : View.OnClickListener {
    override fun onClick(v: View) {
        ChatActivity.handleRowClick(
            messageId,
            position,
            activity,
            type,
            content,
            v
        )
    }
}
