/*
 * Hands a chat row's long-click to ChatActivity.handleRowLongClick with every captured value plus
 * the view, and returns its Boolean so Android knows whether the long-click was consumed.
 */
package com.jalredex.app

import android.view.View

class ChatActivityLongClickListener(
    private val revoked: Boolean,
    private val activity: ChatActivity,
    private val messageId: String,
    private val type: String,
    private val content: String,
    private val canRevoke: Boolean,
    private val canCopy: Boolean,
    private val canDelete: Boolean,
    private val position: Int,
    private val plain: String
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        return ChatActivity.handleRowLongClick(
            revoked,
            activity,
            messageId,
            type,
            content,
            canRevoke,
            canCopy,
            canDelete,
            position,
            plain,
            v
        )
    }
}
