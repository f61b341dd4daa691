package com.jalredex.app

import android.text.InputType
import android.view.View
import android.widget.Toast
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityGroupInfoBinding
import java.util.concurrent.Executors

class GroupInfoActivity : ImeAwareAppCompatActivity() {

    internal lateinit var binding: ActivityGroupInfoBinding
    /**
     * One worker thread runs loads and member actions one at a time, in the order they were
     * queued.
     */
    private val io = Executors.newSingleThreadExecutor()
    internal var conversationId: Int = 0
    @Volatile private var inviteAddsDirectly = false
    @Volatile private var canEditGroupAvatar = false
    private var muteAll = false

    override fun onResume() {
        super.onResume()
        // onResume reloads on every return to the screen, so changes made elsewhere show up.
        // Without a session token the screen closes instead.
        val t = Session.token(this) ?: run { finish(); return }
        load(t)
    }

    private fun load(token: String) {
        io.execute {
            try {
                // A null user id becomes 0, which matches no real member when the grid compares it
                // to the current user.
                val myUserId = Api.get("/v1/me", token).getAsJsonObject("user").get("id")
                    .takeUnless { it.isJsonNull }?.asInt ?: 0
                val r = Api.get("/v1/groups/$conversationId", token)
                val g = r.getAsJsonObject("group")
                val myRole = r.get("myRole")?.asString ?: "member"
                // Dissolved only when dissolvedAt is present, not JSON null and not blank. An
                // empty string counts as still active.
                val dissolved = g.has("dissolvedAt") && !g.get("dissolvedAt").isJsonNull &&
                    g.get("dissolvedAt").asString?.trim()?.isNotEmpty() == true
                val muteEl = g.get("muteAll")
                muteAll = muteEl != null && !muteEl.isJsonNull && muteEl.asBoolean
                // A missing members array gives an empty roster, so the member count reads 0.
                val members = r.getAsJsonArray("members") ?: JsonArray()
                var ownerUid = 0
                if (g.has("ownerUserId") && !g.get("ownerUserId").isJsonNull) {
                    ownerUid = g.get("ownerUserId").asInt
                }
                var avatarRel = g.get("avatarUrl")?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
                // Fall back to the snake_case key when avatarUrl is blank.
                if (avatarRel.isBlank() && g.has("avatar_url") && !g.get("avatar_url").isJsonNull) {
                    avatarRel = g.get("avatar_url").asString?.trim().orEmpty()
                }
                // A blank avatar path after both lookups becomes null, and bindGroupAvatar
                // receives null.
                val avatarRelFinal: String? = avatarRel.trim().ifEmpty { null }
                val dissolvedFinal = dissolved
                val membersFinal = members
                val myUserIdFinal = myUserId
                val ownerUidFinal = ownerUid
                // The parsing above runs on the io thread. All view updates happen here on the UI
                // thread.
                runOnUiThread {
                    val name = g.get("name")?.asString
                    binding.groupTitle.text = name
                    val noticeRaw = g.get("notice")?.asString?.trim()
                    val noticeShow = if (noticeRaw.isNullOrBlank()) getString(R.string.group_notice_empty) else noticeRaw
                    binding.groupNotice.text = getString(R.string.group_notice_line, noticeShow)
                    bindGroupAvatar(avatarRelFinal)
                    binding.myRole.text =
                        getString(R.string.group_my_role_fmt, roleLabel(myRole)) +
                            if (dissolvedFinal) getString(R.string.group_dissolved_suffix) else ""
                    // Admin rights need the admin or owner role and a group that is not dissolved.
                    // Once dissolved, every edit control is hidden.
                    val admin = (myRole == "admin" || myRole == "owner") && !dissolvedFinal
                    // These flags are volatile because they are written here and may be read from
                    // other threads.
                    inviteAddsDirectly = admin
                    canEditGroupAvatar = admin
                    val roster = GroupMemberGridUi.parseMembers(this, membersFinal)
                    binding.linkViewAllMembers.text = getString(R.string.group_view_all_members_fmt, roster.size)
                    GroupMemberGridUi.populate(
                        this, binding.memberGrid, layoutInflater, io, roster,
                        linkViewAll = true,
                        actions = GroupMemberGridUi.GridActions(
                            canInvite = !dissolvedFinal,
                            onInvite = { inviteUserDialog() },
                            canRemove = admin,
                            onRemove = { removeUserDialog() }
                        ),
                        interaction = GroupMemberGridUi.MemberInteraction(
                            memberActionsEnabled = admin,
                            currentUserId = myUserIdFinal,
                            ownerUserId = ownerUidFinal,
                            onMemberTap = { anchor, member ->
                                showMemberOverflowMenu(
                                    anchor,
                                    member.userId,
                                    member.displayName,
                                    member.userId == ownerUidFinal,
                                    token
                                )
                            }
                        )
                    )
                    binding.memberAdminHint.visibility = if (admin) View.VISIBLE else View.GONE
                    binding.btnDissolve.visibility =
                        if (myRole == "owner" && !dissolvedFinal) View.VISIBLE else View.GONE
                    binding.btnTransfer.visibility =
                        if (myRole == "owner" && !dissolvedFinal) View.VISIBLE else View.GONE
                    // The owner gets Leave only after dissolving. Until then the owner sees
                    // Transfer and Dissolve instead.
                    binding.btnLeave.visibility =
                        if (dissolvedFinal || myRole != "owner") View.VISIBLE else View.GONE
                    binding.btnClear.visibility =
                        if (myRole == "owner" && !dissolvedFinal) View.VISIBLE else View.GONE
                    binding.btnMuteAll.visibility = if (admin) View.VISIBLE else View.GONE
                    binding.btnEditName.visibility = if (admin) View.VISIBLE else View.GONE
                    binding.btnChangeGroupAvatar.visibility = if (admin) View.VISIBLE else View.GONE
                    binding.btnEditNotice.visibility = if (admin) View.VISIBLE else View.GONE
                    // This button is always hidden. Inviting goes through the grid's invite cell,
                    // which is offered until the group is dissolved.
                    binding.btnInviteMembers.visibility = View.GONE
                }
            } catch (e: Exception) {
                // Any failure, including a response without "group", shows its message as a toast
                // and leaves the views as they were.
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
            }
        }
    }

    internal fun showMemberOverflowMenu(
        anchor: View,
        targetUserId: Int,
        displayName: String,
        targetIsOwner: Boolean,
        token: String
    ) {
        val items = mutableListOf<StarRoadPopup.Item>()
        items.add(
            StarRoadPopup.Item(
                getString(R.string.group_member_action_mute),
                R.drawable.ic_row_volume_off
            ) { openMuteMemberMinutesDialog(targetUserId, displayName, token) }
        )
        // The owner can be muted but is never offered for removal.
        if (!targetIsOwner) {
            items.add(
                StarRoadPopup.Item(
                    getString(R.string.group_member_action_remove),
                    R.drawable.ic_row_block,
                    destructive = true
                ) { confirmKickMember(targetUserId, displayName, token) }
            )
        }
        StarRoadPopup.show(anchor, items)
    }

    private fun openMuteMemberMinutesDialog(targetUserId: Int, displayName: String, token: String) {
        // Converts 16dp to pixels, for example 32px at density 2.0.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val input = dialogEditText().apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = getString(R.string.group_mute_minutes_hint)
            setPadding(pad, pad, pad, pad)
        }
        materialAlert()
            .setTitle(getString(R.string.group_mute_title_for_member, displayName))
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val mins = input.text?.toString()?.trim()?.toIntOrNull() ?: 0
                // Empty or non-numeric input parses to 0, which clears the mute.
                io.execute {
                    try {
                        val body = JsonObject()
                        body.addProperty("userId", targetUserId)
                        // The Long factor stops Int overflow. For example, 90 minutes gives now +
                        // 5,400,000 ms. Zero or negative sends "until": null.
                        if (mins > 0) {
                            body.addProperty("until", System.currentTimeMillis() + mins * 60_000L)
                        } else body.add("until", JsonNull.INSTANCE)
                        Api.post("/v1/groups/$conversationId/mute-member", body, token)
                        runOnUiThread { openMuteMemberMinutesDialogDone(this, mins, token) }
                    } catch (e: Exception) {
                        runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
