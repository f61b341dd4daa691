/*
 * Runnable that holds one snapshot of group data, the user's role, the member list, the ids and
 * the token, and passes them all unchanged to the activity's group info update when run.
 */
package com.jalredex.app

import com.google.gson.JsonArray
import com.google.gson.JsonObject

class GroupInfoUpdateTask(
    private val activity: GroupInfoActivity,
    private val group: JsonObject,
    private val avatarRel: String,
    private val myRole: String,
    private val dissolved: Boolean,
    private val members: JsonArray,
    private val myUserId: Int,
    private val ownerUid: Int,
    private val token: String
) : Runnable {

    override fun run() {
        activity.updateGroupInfo(group, avatarRel, myRole, dissolved, members, myUserId, ownerUid, token)
    }
}
