/*
 * Clears local database data through AppDatabase.clearLocalData, swallowing any exception so
 * callers see no failure.
 */
package com.jalredex.app

import android.content.Context

import com.jalredex.app.db.AppDatabase

/** 委托 [AppDatabase.clearLocalData]，忽略清理时的异常。 */
internal object AppDatabaseClear {
    fun clear(ctx: Context) {
        try {
            AppDatabase.clearLocalData(ctx)
        } catch (_: Exception) {
        }
    }
}
