package com.jalredex.app

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Passes every captured value unchanged to updateGroupInfo, so field order must match that
 * method's parameters.
 */
class GroupInfoUpdateTask(
    private val activity: GroupInfoActivity,
    private val json: JsonObject,
    private val first: String,
    private val second: String,
    private val flag: Boolean,
    private val array: JsonArray,
    private val start: Int,
    private val count: Int,
    private val last: String
) : Runnable {

    override fun run() {
        activity.updateGroupInfo(json, first, second, flag, array, start, count, last)
    }
}
