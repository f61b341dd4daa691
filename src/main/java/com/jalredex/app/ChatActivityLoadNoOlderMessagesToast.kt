/*
 * Shows the no_older_messages string in a short Toast; run is marked suspend but never suspends.
 */
package com.jalredex.app

import android.widget.Toast

/** 提示已无更早消息。 */
class ChatActivityLoadNoOlderMessagesToast(
    private val activity: ChatActivity
) {
    suspend fun run() {
        Toast.makeText(activity, R.string.no_older_messages, Toast.LENGTH_SHORT).show()
    }
}
