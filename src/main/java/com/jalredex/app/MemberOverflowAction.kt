/*
 * Callback for a member's overflow control: it works out whether that member owns the group, then
 * opens the activity's member menu.
 */
package com.jalredex.app

import android.view.View

class MemberOverflowAction(
    private val activity: GroupInfoActivity,
    private val ownerUserId: Int,
    private val token: String
) : (View, GroupMemberGridUi.ParsedMember) -> Unit {

    override fun invoke(anchor: View, member: GroupMemberGridUi.ParsedMember) {
        // A member counts as owner if either the role says owner or the id matches the owner's.
        val memberIsOwner = member.role == "owner" || member.userId == ownerUserId
        activity.showMemberOverflowMenu(anchor, member.userId, member.nickname, memberIsOwner, token)
    }
}
