/*
 * Simulates a tap on the invite members button, running its click handler.
 */
package com.jalredex.app

class InviteMembersClickAction(
    private val activity: GroupInfoActivity
) : () -> Unit {

    override fun invoke() {
        activity.binding.btnInviteMembers.performClick()
    }
}
