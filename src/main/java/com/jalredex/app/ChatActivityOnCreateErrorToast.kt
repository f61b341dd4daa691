/*
 * Shows the caught exception's message in a long Toast; run does not actually suspend.
 */
package com.jalredex.app

import android.widget.Toast

/** 以 Toast 展示异常信息。 */
class ChatActivityOnCreateErrorToast(
    private val activity: ChatActivity,
    private val e: Exception
) {
    suspend fun run() {
        Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
    }
}
