/*
 * Displays the caught exception's message in a long Toast from a suspend run that never suspends.
 */
package com.jalredex.app

import android.widget.Toast

/** 展示加载更早记录失败的错误信息。 */
class ChatActivityShowLoadErrorToast(
    private val activity: ChatActivity,
    private val e: Exception
) {
    suspend fun run() {
        Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
    }
}
