package com.jalredex.app

internal class MentionPickerDismissed(
    private val activity: ChatActivity,
    private val anchor: Int,
) : () -> Unit {
    override fun invoke() {
        // Closing without a choice removes the typed trigger and clears the picker state.
        activity.removeMentionTriggerAt(anchor)
        activity.atPickerBusy = false
        activity.mentionAnchorPos = -1
    }
}
