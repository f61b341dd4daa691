/*
 * Keeps the signed-in state in one private SharedPreferences file: the access and refresh tokens,
 * the user id and the red-packet permission flag. Each value has a getter that returns null, 0 or
 * false when it is unset. clear tears down realtime, the local database and a cached list, and
 * then wipes the whole file.
 */
package com.jalredex.app

import android.content.Context
import kotlin.concurrent.thread

object Session {
    private const val PREF = "jalredex"
    private const val KEY_TOKEN = "access_token"
    private const val KEY_REFRESH = "refresh_token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_CAN_SEND_RED_PACKET = "can_send_red_packet"

    fun saveTokens(ctx: Context, accessToken: String, refreshToken: String?) {
        val e = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_TOKEN, accessToken)
        // A null refresh token leaves any previously stored one in place.
        refreshToken?.let { e.putString(KEY_REFRESH, it) }
        e.apply()
    }

    fun saveAccess(ctx: Context, accessToken: String) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_TOKEN, accessToken)
            .apply()
    }

    fun saveUserId(ctx: Context, userId: Int) {
        // Non-positive ids are ignored, which keeps 0 free as the value userId returns when none
        // is stored.
        if (userId <= 0) return
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putInt(KEY_USER_ID, userId)
            .apply()
    }

    fun token(ctx: Context): String? =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)

    fun refreshToken(ctx: Context): String? =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_REFRESH, null)

    fun userId(ctx: Context): Int =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY_USER_ID, 0)

    fun saveCanSendRedPacket(ctx: Context, allowed: Boolean) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_CAN_SEND_RED_PACKET, allowed)
            .apply()
    }

    fun canSendRedPacket(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getBoolean(KEY_CAN_SEND_RED_PACKET, false)

    fun clear(ctx: Context) {
        GlobalRealtime.stop()
        // Room refuses queries on the main thread (where logout runs), so a joined worker clears.
        thread { AppDatabaseClear.clear(ctx) }.join()
        MessagesFragment.cachedRows = null
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
