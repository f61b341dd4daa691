/*
 * Posts hide-for-me for one message on the activity's io executor; success removes its row on the
 * UI thread, and any exception's message is shown in a long Toast.
 */
package com.jalredex.app

import android.widget.Toast
import com.google.gson.JsonObject
import com.jalredex.app.api.Api

/** 仅自己侧隐藏；成功后 [ChatActivity.removeMessageRow]，失败 Toast。 */
class ChatActivityHideForMeAction(
    private val activity: ChatActivity,
    private val id: Int,
    private val token: String
) : () -> Unit {
    override fun invoke() {
        activity.io.execute {
            try {
                Api.post("/v1/messages/$id/hide-for-me", JsonObject(), token)
                activity.runOnUiThread { activity.removeMessageRow(id) }
            } catch (e: Exception) {
                // The Toast is posted back to the UI thread because this catch runs on the io
                // worker.
                activity.runOnUiThread {
                    Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
