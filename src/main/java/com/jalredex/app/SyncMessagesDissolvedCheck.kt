package com.jalredex.app

import com.google.gson.JsonObject

internal class SyncMessagesDissolvedCheck(
    private val activity: ChatActivity,
    private val data: JsonObject,
) {
    fun run() {
        activity.mergeDissolvedFromPayload(data)
        // Only an explicit true sets chatDissolved. A missing, null or false value never clears
        // it.
        if (data["dissolved"]?.takeIf { !it.isJsonNull }?.asBoolean == true) {
            activity.chatDissolved = true
            activity.applyDissolvedUi()
        }
    }
}
