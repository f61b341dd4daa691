package com.jalredex.app

internal class MentionOptionSelected(
    private val activity: ChatActivity,
    private val anchor: Int,
    private val opts: List<MentionOpt>,
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        val e = activity.binding.input.text ?: return
        // The trigger character must still sit at the anchor before inserting the mention.
        if (anchor >= e.length || !activity.isMentionTrigger(e[anchor])) {
            activity.atPickerBusy = false
            activity.mentionAnchorPos = -1
            return
        }
        val opt = opts[which]
        if (opt.isAll) {
            activity.pendingAtAll = true
            val suffix = activity.getString(R.string.at_everyone_suffix)
            // The mention text goes right after the trigger character, so the trigger stays in the
            // text. Example: anchor 3, label "Ann" inserts "Ann " at 4 and puts the caret at 8.
            e.replace(anchor + 1, anchor + 1, suffix)
            val caret = anchor + 1 + suffix.length
            // Clamped so the caret never lands past the end of the text.
            activity.binding.input.setSelection(caret.coerceAtMost(e.length))
        } else {
            activity.pendingAtUserIds.add(opt.userId)
            activity.atLabelByUserId[opt.userId] = opt.label
            val suffix = "${opt.label} "
            e.replace(anchor + 1, anchor + 1, suffix)
            val caret = anchor + 1 + suffix.length
            activity.binding.input.setSelection(caret.coerceAtMost(e.length))
        }
        activity.updateAtBar()
        // Clears the picker state only after the text and the at-bar are updated.
        activity.atPickerBusy = false
        activity.mentionAnchorPos = -1
    }
}
