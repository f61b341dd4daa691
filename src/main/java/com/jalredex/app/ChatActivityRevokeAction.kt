/*
 * Sends the revoke request for one message on the activity's io executor. On success it marks the
 * message revoked locally on the UI thread rather than removing its row, and on failure it shows
 * the exception message in a long Toast.
 */
package com.jalredex.app

import android.widget.Toast
import com.google.gson.JsonObject
import com.jalredex.app.api.Api

/** 撤回消息；成功后 [ChatActivity.markMessageRevokedLocally]，失败 Toast。 */
class ChatActivityRevokeAction(
    private val activity: ChatActivity,
    private val id: Int,
    private val token: String
) : () -> Unit {
    override fun invoke() {
        activity.io.execute {
            try {
                Api.post("/v1/messages/$id/revoke", JsonObject(), token)
                activity.runOnUiThread { activity.markMessageRevokedLocally(id) }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
