/*
 * Syncs messages, refreshes the UI on the main thread, then marks the chat read; a failure at any
 * step goes to reportSyncFailure on the main thread.
 */
package com.jalredex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatActivity.syncMessagesAndMarkRead(t: String) {
    try {
        syncMessagesWithServer(t)
        withContext(Dispatchers.Main) {
            refreshAfterSync()
        }
        markReadCaughtUp(t)
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            reportSyncFailure(e)
        }
    }
}
