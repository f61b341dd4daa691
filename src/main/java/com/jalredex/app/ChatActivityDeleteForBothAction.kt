/*
 * Sends the delete-for-both request for one message on the activity's io executor, then on the UI
 * thread either removes its row or shows the exception message in a long Toast.
 */
package com.jalredex.app

import android.widget.Toast
import com.google.gson.JsonObject
import com.jalredex.app.api.Api

/** 两端删除；成功后 [ChatActivity.removeMessageRow]，失败 Toast。 */
class ChatActivityDeleteForBothAction(
    private val activity: ChatActivity,
    private val id: Int,
    private val token: String
) : () -> Unit {
    override fun invoke() {
        activity.io.execute {
            try {
                Api.post("/v1/messages/$id/delete-for-both", JsonObject(), token)
                // Reached only when Api.post returned without throwing.
                activity.runOnUiThread { activity.removeMessageRow(id) }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
