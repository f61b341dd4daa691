/*
 * Invoked as a no-argument function, copies the captured plain text through the activity's
 * copyToClipboard.
 */
package com.jalredex.app

/** 复制文字内容到剪贴板。 */
class ChatActivityCopyAction(
    private val activity: ChatActivity,
    private val plain: String
) : () -> Unit {
    override fun invoke() {
        activity.copyToClipboard(plain)
    }
}
