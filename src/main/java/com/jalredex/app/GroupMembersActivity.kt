/*
 * Shows every member of one group conversation and lets a group admin or owner mute or remove
 * members. onCreate reads the conversation id from the intent, and each onResume calls load. On a
 * single background thread, load fetches the current user and the group, then passes the member
 * list and admin flags to GroupMemberGridUi on the UI thread. Mute and remove actions post to the
 * group endpoints on the same executor and call load again after success, so the grid shows the
 * change. Failures at any step appear as a toast carrying the exception message.
 */
package com.jalredex.app

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityGroupMembersBinding
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** 查看本群全部成员；管理员在此使用「…」管理入口。 */
class GroupMembersActivity : ImeAwareAppCompatActivity() {

    private lateinit var binding: ActivityGroupMembersBinding
    /**
     * One worker thread runs every request in submission order, so a reload queued after a mute or
     * kick starts only after that request finishes; GroupMemberGridUi receives the same executor.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Stays 0 until onCreate reads the extra; only positive values reach load.
     */
    private var conversationId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGroupMembersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        conversationId = intent.getIntExtra(EXTRA_CONVERSATION_ID, 0)
        // A missing extra defaults to 0, so the screen closes before any request is made.
        if (conversationId <= 0) {
            finish()
            return
        }
        binding.toolbar.setNavigationOnClickListener { finish() }
    }

    override fun onResume() {
        // Reloading on every resume refreshes the list when the user returns from another screen.
        super.onResume()
        load()
    }

    private fun load() {
        // Without a session token the screen closes instead of sending unauthenticated requests.
        val token = Session.token(this) ?: run {
            finish()
            return
        }
        io.execute {
            try {
                // A JSON null user id becomes 0.
                val myUserId = Api.get("/v1/me", token).getAsJsonObject("user")
                    .get("id").let { if (it.isJsonNull) 0 else it.asInt }
                val g = Api.get("/v1/groups/$conversationId", token)
                val group = g.getAsJsonObject("group")
                // A missing myRole field is treated as an ordinary member.
                val myRole = g.get("myRole")?.asString ?: "member"
                // The group counts as dissolved only when dissolvedAt is present, not JSON null
                // and not blank after trimming; for example "  " counts as not dissolved.
                val dissolved = group.get("dissolvedAt")?.let { !it.isJsonNull && it.asString.trim().isNotEmpty() } ?: false
                val members = g.getAsJsonArray("members") ?: JsonArray()
                // A missing or null ownerUserId becomes 0.
                val ownerId = group.get("ownerUserId")?.let { if (it.isJsonNull) 0 else it.asInt } ?: 0
                // Management needs both an admin or owner role and a live group; for example, the
                // owner of a dissolved group gets isAdmin false.
                val isAdmin = (myRole == "admin" || myRole == "owner") && !dissolved
                // Views may only be changed on the main thread, so parsing and grid population
                // happen here.
                runOnUiThread {
                    val parsed = GroupMemberGridUi.parseMembers(this, members)
                    binding.toolbar.title = getString(R.string.group_members_all_title)
                    // Inside the callback, a target counts as owner when its role is "owner" or
                    // its userId equals ownerId, so the remove action is hidden if either one of
                    // those fields marks the owner.
                    GroupMemberGridUi.populate(
                        this,
                        binding.memberGrid,
                        layoutInflater,
                        io,
                        parsed,
                        previewOnly = false,
                        interaction = GroupMemberGridUi.MemberInteraction(
                            admin = isAdmin,
                            myUserId = myUserId,
                            ownerUserId = ownerId,
                            onAdminMenu = { anchor, m ->
                                val isTargetOwner = m.role == "owner" || m.userId == ownerId
                                showMemberOverflowMenu(anchor, m.userId, m.nickname, isTargetOwner, token)
                            },
                        ),
                    )
                    binding.memberAdminHint.visibility = if (isAdmin) View.VISIBLE else View.GONE
                }
            } catch (e: Exception) {
                // The toast shows e.message directly, with no other text.
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Mute is always offered, while remove is added only for targets that are not the owner.
     */
    private fun showMemberOverflowMenu(anchor: View, targetUserId: Int, displayName: String, targetIsOwner: Boolean, token: String) {
        val items = mutableListOf(
            StarRoadPopup.Item(
                getString(R.string.group_member_action_mute),
                R.drawable.ic_row_volume_off,
            ) {
                openMuteMemberMinutesDialog(targetUserId, displayName, token)
            },
        )
        if (!targetIsOwner) {
            items.add(
                StarRoadPopup.Item(
                    getString(R.string.group_member_action_remove),
                    R.drawable.ic_row_block,
                    destructive = true,
                ) {
                    confirmKickMember(targetUserId, displayName, token)
                },
            )
        }
        StarRoadPopup.show(anchor, items)
    }

    private fun openMuteMemberMinutesDialog(targetUserId: Int, displayName: String, token: String) {
        // Converts 16dp to pixels; at density 2.0 this gives 32.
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
                // Empty or non-numeric input parses to 0, which takes the clear-mute branch below.
                io.execute {
                    try {
                        val body = JsonObject().apply {
                            addProperty("userId", targetUserId)
                            if (mins > 0) {
                                // The deadline is an absolute epoch time in milliseconds; 30
                                // minutes adds 1,800,000. Multiplying by the Long literal keeps
                                // large minute counts from overflowing Int.
                                addProperty("until", System.currentTimeMillis() + mins * 60_000L)
                            } else {
                                // An explicit JSON null for until asks the server to clear the
                                // mute.
                                add("until", JsonNull.INSTANCE)
                            }
                        }
                        Api.post("/v1/groups/$conversationId/mute-member", body, token)
                        runOnUiThread {
                            Toast.makeText(
                                this@GroupMembersActivity,
                                if (mins > 0) {
                                    getString(R.string.group_mute_applied_toast, mins)
                                } else {
                                    getString(R.string.group_mute_cleared_toast)
                                },
                                Toast.LENGTH_SHORT,
                            ).show()
                            // Reloading fetches the member list again after the mute request
                            // succeeds.
                            load()
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(this@GroupMembersActivity, e.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirmKickMember(targetUserId: Int, displayName: String, token: String) {
        materialAlert()
            .setTitle(R.string.group_kick_member)
            .setMessage(getString(R.string.group_kick_confirm_named, displayName))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                io.execute {
                    try {
                        val body = JsonObject().apply { addProperty("userId", targetUserId) }
                        // The member is removed only after the user confirms in this dialog.
                        Api.post("/v1/groups/$conversationId/kick", body, token)
                        runOnUiThread {
                            Toast.makeText(this@GroupMembersActivity, R.string.group_kick_done_toast, Toast.LENGTH_SHORT)
                                .show()
                            // Reloading removes the kicked member from the grid.
                            load()
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(this@GroupMembersActivity, e.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Every dialog on this screen uses this app theme overlay.
     */
    private fun materialAlert(): MaterialAlertDialogBuilder =
        MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_JalreDex_MaterialAlertDialog)

    /**
     * Builds the single-line minute input with the app's text, hint and background colors.
     */
    private fun dialogEditText(): EditText = EditText(this).apply {
        setTextColor(ContextCompat.getColor(this@GroupMembersActivity, R.color.text_primary))
        setHintTextColor(ContextCompat.getColor(this@GroupMembersActivity, R.color.text_muted))
        setBackgroundResource(R.drawable.bg_input_field)
        minLines = 1
        maxLines = 1
    }

    companion object {
        /**
         * Other screens put the group's conversation id under this key when they open this
         * activity.
         */
        const val EXTRA_CONVERSATION_ID = "conversationId"
    }
}
