/*
 * Loads myRole for this group, defaulting to "member", then stores it and reapplies the
 * dissolved-group UI on the main thread; failures leave myGroupRole unchanged.
 */
package com.jalredex.app

import com.jalredex.app.api.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatActivity.loadMyGroupRole(t: String) {
    try {
        val meta = Api.get("/v1/groups/$conversationId", t)
        val role = meta.get("myRole")?.asString ?: "member"
        withContext(Dispatchers.Main) {
            myGroupRole = role
            applyDissolvedUi()
        }
    } catch (e: Exception) {
        // ignore
    }
}
