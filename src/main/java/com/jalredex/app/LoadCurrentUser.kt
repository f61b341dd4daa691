/*
 * Fetches the signed-in user from /v1/me, stores the red-packet permission and the user id in
 * Session, and updates the chat UI on the main thread; any exception is swallowed, leaving earlier
 * state in place.
 */
package com.jalredex.app

import android.view.View
import com.jalredex.app.api.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatActivity.loadCurrentUser(t: String) {
    try {
        val me = Api.get("/v1/me", t)
        val u = me.getAsJsonObject("user")
        // A missing id becomes 0, which skips saving the id and updating meId.
        val mid = u.get("id")?.asInt ?: 0
        // A missing or JSON-null flag counts as false.
        val canSendRp = u.get("canSendRedPacket")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        Session.saveCanSendRedPacket(this@loadCurrentUser, canSendRp)
        if (mid > 0) {
            Session.saveUserId(this@loadCurrentUser, mid)
            withContext(Dispatchers.Main) {
                applyCanSendRedPacketUi(canSendRp)
                if (!canSendRp) {
                    val host = binding.sendRedPacketPanelHost
                    if (host.visibility == View.VISIBLE) collapseSendRedPacketPanel()
                }
                val changed = meId != mid
                meId = mid
                // Rebinds every row only when the id actually changed.
                if (changed) messagesAdapter.notifyDataSetChanged()
            }
        } else {
            withContext(Dispatchers.Main) { applyCanSendRedPacketUi(canSendRp) }
        }
    } catch (e: Exception) {
    }
}
