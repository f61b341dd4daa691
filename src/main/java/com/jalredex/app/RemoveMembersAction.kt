/*
 * Callable that launches the remove members screen, handing it the activity's conversation id as
 * an intent extra.
 */
package com.jalredex.app

import android.content.Intent

class RemoveMembersAction(
    private val activity: GroupInfoActivity
) : () -> Unit {

    override fun invoke() {
        activity.startActivity(
            Intent(activity, GroupRemoveMembersActivity::class.java)
                .putExtra("conversationId", activity.conversationId)
        )
    }
}
