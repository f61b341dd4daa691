/*
 * Shows one group conversation's details and runs its management actions against the API. Each
 * time the screen resumes, load fetches the current user and the group on the single background
 * executor, then passes the parsed values to GroupInfoUpdateTask on the UI thread; updateGroupInfo
 * takes those same values and applies them to the title, notice, avatar, role line, member grid
 * and buttons. Every mutating action (rename, mute-all, mute or kick a member, dissolve, leave,
 * clear, new avatar) sends its request on that executor, toasts on the UI thread and calls load
 * again, so the screen always redraws from server state. The role-derived flags inviteAddsDirectly
 * and canEditGroupAvatar are set by each refresh and read later by click handlers.
 */
package com.jalredex.app

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityGroupInfoBinding
import com.jalredex.app.db.AppDatabase
import com.yalantis.ucrop.UCrop
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking

/**
 * Group details screen for the conversation id passed in the intent; any missing session token
 * closes it or makes the action a no-op.
 */
class GroupInfoActivity : ImeAwareAppCompatActivity() {

    /**
     * Assigned in onCreate before any listener exists; internal so helper classes in the same
     * module can reach the views.
     */
    internal lateinit var binding: ActivityGroupInfoBinding
    /**
     * One thread runs all network and database work in submission order, so a reload queued after
     * a PATCH sees that PATCH's result.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Zero until onCreate reads the extra; the screen closes itself rather than run with a
     * non-positive id.
     */
    internal var conversationId: Int = 0
    /**
     * True only for an owner or admin of a group that isn't dissolved; forwarded to the invite
     * screen as its direct-add flag.
     */
    @Volatile private var inviteAddsDirectly = false
    /**
     * Starts false, so the change-avatar tap does nothing until a load has confirmed admin rights.
     */
    @Volatile private var canEditGroupAvatar = false
    /**
     * Last mute-all value the server reported; written on the executor thread in load and flipped
     * by toggleMuteAll.
     */
    private var muteAll = false

    // Receives the cropped square image and uploads it as the new group avatar
    private val cropGroupAvatarLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            // A cancelled crop gives no OK result; a missing output Uri is skipped, so nothing is
            // uploaded.
            if (result.resultCode == RESULT_OK && data != null) {
                UCrop.getOutput(data)?.let { uploadGroupAvatar(it) }
            }
        }

    // Picks the image that becomes the group avatar once cropped.
    private val pickGroupAvatar = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        // Preparing the crop can throw, for example when FileProvider has no path configured for
        // the cache file, and the message is shown instead of crashing.
        try {
            startGroupAvatarCrop(uri)
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Only wires the views and listeners; data is fetched in onResume so it also refreshes after
     * returning from child screens.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGroupInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        conversationId = intent.getIntExtra("conversationId", 0)
        // A missing extra reads as 0, which lands here.
        if (conversationId <= 0) {
            finish()
            return
        }
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.linkViewAllMembers.setOnClickListener {
            startActivity(
                Intent(this, GroupMembersActivity::class.java)
                    .putExtra(GroupMembersActivity.EXTRA_CONVERSATION_ID, conversationId)
            )
        }
        binding.btnViewNotice.setOnClickListener { openNotice(false) }
        binding.btnEditNotice.setOnClickListener { openNotice(true) }
        binding.btnTransfer.setOnClickListener {
            startActivity(
                Intent(this, GroupTransferOwnerActivity::class.java)
                    .putExtra(GroupTransferOwnerActivity.EXTRA_CONVERSATION_ID, conversationId)
            )
        }
        binding.btnInviteMembers.setOnClickListener {
            startActivity(
                Intent(this, GroupInviteFriendsActivity::class.java)
                    .putExtra(GroupInviteFriendsActivity.EXTRA_CONVERSATION_ID, conversationId)
                    .putExtra(GroupInviteFriendsActivity.EXTRA_INVITE_ADDS_DIRECTLY, inviteAddsDirectly)
            )
        }
        // The flag is checked at tap time, not when the listener is set, so it follows the most
        // recent load.
        binding.btnChangeGroupAvatar.setOnClickListener {
            if (canEditGroupAvatar) pickGroupAvatar.launch("image/*")
        }
        binding.btnEditName.setOnClickListener { editNameDialog() }
        binding.btnMuteAll.setOnClickListener { toggleMuteAll() }
        binding.btnDissolve.setOnClickListener {
            // The third argument becomes the last path segment, so this posts to
            // /v1/groups/{id}/dissolve.
            confirmGroupAction("解散群聊", "解散后群成员将无法再发送消息，确定解散该群？", "dissolve", "群聊已解散")
        }
        binding.btnLeave.setOnClickListener {
            confirmGroupAction("退出群聊", "确定退出该群聊？", "leave", "已退出群聊")
        }
        binding.btnClear.setOnClickListener {
            confirmGroupAction("清空聊天记录", "将为所有成员清空本群的聊天记录，且无法恢复，确定清空？", "clear", "聊天记录已清空")
        }
    }

    /**
     * Runs on first show and on every return from the notice, transfer, invite or member screens,
     * so their changes appear here.
     */
    override fun onResume() {
        super.onResume()
        val t = Session.token(this) ?: run { finish(); return }
        load(t)
    }

    /**
     * Two GETs in sequence on the executor; any failure in either call or in parsing ends in a
     * single error toast.
     */
    private fun load(token: String) {
        io.execute {
            try {
                // A null or absent id becomes 0, which matches no member.
                val myUserId = Api.get("/v1/me", token).getAsJsonObject("user").get("id")
                    .takeUnless { it.isJsonNull }?.asInt ?: 0
                val r = Api.get("/v1/groups/$conversationId", token)
                val g = r.getAsJsonObject("group")
                // A missing role field is treated as ordinary member, the least privileged case.
                val myRole = r.get("myRole")?.asString ?: "member"
                // Dissolved only when dissolvedAt is present, non-null and non-blank; an empty
                // string counts as still active.
                val dissolved = g.has("dissolvedAt") && !g.get("dissolvedAt").isJsonNull &&
                    g.get("dissolvedAt").asString?.trim()?.isNotEmpty() == true
                val muteEl = g.get("muteAll")
                // Absent or JSON-null muteAll reads as false, so the next toggle turns it on.
                muteAll = muteEl != null && !muteEl.isJsonNull && muteEl.asBoolean
                // A missing members array gives an empty grid rather than an exception.
                val members = r.getAsJsonArray("members") ?: JsonArray()
                var ownerUid = 0
                // Stays 0 when the owner is absent or null.
                if (g.has("ownerUserId") && !g.get("ownerUserId").isJsonNull) {
                    ownerUid = g.get("ownerUserId").asInt
                }
                var avatarRel = g.get("avatarUrl")?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
                // Fall back to the snake_case key when avatarUrl is blank.
                if (avatarRel.isBlank() && g.has("avatar_url") && !g.get("avatar_url").isJsonNull) {
                    avatarRel = g.get("avatar_url").asString?.trim().orEmpty()
                }
                // View updates must happen on the main thread, so the parsed values are posted
                // there.
                runOnUiThread(
                    GroupInfoUpdateTask(
                        this, g, avatarRel, myRole, dissolved, members,
                        myUserId, ownerUid, token
                    )
                )
            } catch (e: Exception) {
                // The exception message is shown as is and the previous screen contents stay.
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Must run on the UI thread; it rewrites every role-dependent view from these values, so
     * calling it again fully replaces the previous state.
     */
    internal fun updateGroupInfo(
        g: JsonObject,
        avatarRel: String,
        myRole: String,
        dissolved: Boolean,
        members: JsonArray,
        myUserId: Int,
        ownerUid: Int,
        token: String
    ) {
        val name = g.get("name")?.asString
        binding.groupTitle.text = name
        val noticeRaw = g.get("notice")?.asString?.trim()
        // A null or blank notice shows the empty-notice placeholder inside the same line format.
        val noticeShow = if (noticeRaw.isNullOrBlank()) getString(R.string.group_notice_empty) else noticeRaw
        binding.groupNotice.text = getString(R.string.group_notice_line, noticeShow)
        // A blank avatar path becomes null, and bindGroupAvatar receives null.
        bindGroupAvatar(avatarRel.ifEmpty { null })
        binding.myRole.text =
            getString(R.string.group_my_role_fmt, roleLabel(myRole)) +
                if (dissolved) getString(R.string.group_dissolved_suffix) else ""
        // Admin rights need the admin or owner role and a live group; a dissolved group leaves
        // even its owner without them.
        val admin = (myRole == "admin" || myRole == "owner") && !dissolved
        // Both flags are refreshed together on every load, so demotion or dissolution turns them
        // off at the next refresh.
        inviteAddsDirectly = admin
        canEditGroupAvatar = admin
        // The link shows the full roster count while the grid below is only a preview.
        val roster = GroupMemberGridUi.parseMembers(this, members)
        binding.linkViewAllMembers.text = getString(R.string.group_view_all_members_fmt, roster.size)
        // The grid offers an invite tile for any member of a live group and a remove tile only for
        // admins; the member menu action receives the owner id and token.
        GroupMemberGridUi.populate(
            this, binding.memberGrid, layoutInflater, io, roster,
            previewOnly = true,
            actions = GroupMemberGridUi.GridActions(
                showInvite = !dissolved,
                onInvite = { openInviteMembers() },
                showRemove = admin,
                onRemove = { openRemoveMembers() }
            ),
            interaction = GroupMemberGridUi.MemberInteraction(
                admin = admin,
                myUserId = myUserId,
                ownerUserId = ownerUid,
                onAdminMenu = MemberOverflowAction(this, ownerUid, token)
            )
        )
        binding.memberAdminHint.visibility = if (admin) View.VISIBLE else View.GONE
        // Owner of a live group: dissolve, transfer and clear shown, leave hidden; after
        // dissolving, the owner sees leave only, and a non-owner always sees leave.
        binding.btnDissolve.visibility =
            if (myRole == "owner" && !dissolved) View.VISIBLE else View.GONE
        binding.btnTransfer.visibility =
            if (myRole == "owner" && !dissolved) View.VISIBLE else View.GONE
        binding.btnLeave.visibility =
            if (dissolved || myRole != "owner") View.VISIBLE else View.GONE
        binding.btnClear.visibility =
            if (myRole == "owner" && !dissolved) View.VISIBLE else View.GONE
        binding.btnMuteAll.visibility = if (admin) View.VISIBLE else View.GONE
        binding.btnEditName.visibility = if (admin) View.VISIBLE else View.GONE
        binding.btnChangeGroupAvatar.visibility = if (admin) View.VISIBLE else View.GONE
        binding.btnEditNotice.visibility = if (admin) View.VISIBLE else View.GONE
        // Always hidden; inviting goes through the grid's invite tile.
        binding.btnInviteMembers.visibility = View.GONE
    }

    /**
     * Builds the per-member popup: mute is always offered, remove only when the target isn't the
     * owner, so the owner can't be kicked from here.
     */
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
        // 16dp converted to pixels for the input padding.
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
                // Blank, non-numeric, zero or negative input all end as 0, which clears the
                // member's mute instead of setting one.
                io.execute {
                    try {
                        val body = JsonObject()
                        body.addProperty("userId", targetUserId)
                        if (mins > 0) {
                            // The deadline is an absolute epoch-millisecond time; for 30 minutes
                            // that is now plus 1,800,000. The Long literal keeps the product in
                            // Long.
                            body.addProperty("until", System.currentTimeMillis() + mins * 60_000L)
                        } else body.add("until", JsonNull.INSTANCE)
                        Api.post("/v1/groups/$conversationId/mute-member", body, token)
                        runOnUiThread { openMuteMemberMinutesDialogDone(mins, token) }
                    } catch (e: Exception) {
                        runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Toast wording depends on whether a duration was set, then the screen reloads.
     */
    internal fun openMuteMemberMinutesDialogDone(mins: Int, token: String) {
        Toast.makeText(
            this,
            if (mins > 0) {
                getString(R.string.group_mute_applied_toast, mins)
            } else {
                getString(R.string.group_mute_cleared_toast)
            },
            Toast.LENGTH_SHORT
        ).show()
        load(token)
    }

    /**
     * Delegates to InviteMembersClickAction, created fresh per tap.
     */
    internal fun openInviteMembers() {
        InviteMembersClickAction(this).invoke()
    }

    /**
     * Delegates to RemoveMembersAction, created fresh per tap.
     */
    internal fun openRemoveMembers() {
        RemoveMembersAction(this).invoke()
    }

    /**
     * One screen serves both viewing and editing the notice; the flag picks the mode.
     */
    private fun openNotice(edit: Boolean) {
        startActivity(
            Intent(this, GroupNoticeActivity::class.java)
                .putExtra(GroupNoticeActivity.EXTRA_CONVERSATION_ID, conversationId)
                .putExtra(GroupNoticeActivity.EXTRA_EDIT_MODE, edit)
        )
    }

    /**
     * Prefills the current title; an empty trimmed name is ignored and the dialog just closes.
     */
    private fun editNameDialog() {
        val token = Session.token(this) ?: return
        val pad = (16 * resources.displayMetrics.density).toInt()
        val input = dialogEditText().apply {
            setText(binding.groupTitle.text)
            setPadding(pad, pad, pad, pad)
        }
        materialAlert()
            .setTitle("修改群名称")
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = input.text?.toString()?.trim().orEmpty()
                if (name.isEmpty()) return@setPositiveButton
                patchGroup(JsonObject().apply { addProperty("name", name) }, "群名称已修改", token)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun toggleMuteAll() {
        val token = Session.token(this) ?: return
        // Sends the opposite of the last loaded state; if that state is stale, the request may
        // send the value the server already has.
        val on = !muteAll
        patchGroup(
            JsonObject().apply { addProperty("muteAll", on) },
            if (on) "已开启全员禁言" else "已关闭全员禁言",
            token
        )
    }

    /**
     * Shared PATCH path for rename and mute-all: the success toast and the reload only follow a
     * request that didn't throw.
     */
    private fun patchGroup(body: JsonObject, doneToast: String, token: String) {
        io.execute {
            try {
                Api.patch("/v1/groups/$conversationId", body, token)
                runOnUiThread {
                    Toast.makeText(this, doneToast, Toast.LENGTH_SHORT).show()
                    load(token)
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
            }
        }
    }

    /** Dissolve, leave and clear can't be undone, so each asks first. */
    private fun confirmGroupAction(title: String, message: String, action: String, doneToast: String) {
        // Without a token no dialog is shown.
        val token = Session.token(this) ?: return
        materialAlert().setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                io.execute {
                    try {
                        Api.post("/v1/groups/$conversationId/$action", null, token)
                        // Clearing also drops this device's copy of the messages.
                        if (action == "clear") runBlocking {
                            AppDatabase.getInstance(this@GroupInfoActivity).chatMessageDao()
                                .deleteByConversation(conversationId)
                        }
                        runOnUiThread {
                            Toast.makeText(this, doneToast, Toast.LENGTH_SHORT).show()
                            // Dissolve and clear keep the user here and reload, since the group is
                            // still viewable afterwards.
                            if (action != "leave") {
                                load(token)
                            } else {
                                // The group is no longer this user's: back to the conversation list.
                                startActivity(
                                    Intent(this, MainShellActivity::class.java)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                )
                                finish()
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Asks before kicking; on success the grid is rebuilt by reloading.
     */
    private fun confirmKickMember(targetUserId: Int, displayName: String, token: String) {
        materialAlert().setTitle(R.string.group_kick_member)
            .setMessage(getString(R.string.group_kick_confirm_named, displayName))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                io.execute {
                    try {
                        val kb = JsonObject().apply {
                            addProperty("userId", targetUserId)
                        }
                        Api.post("/v1/groups/$conversationId/kick", kb, token)
                        runOnUiThread {
                            Toast.makeText(this, R.string.group_kick_done_toast, Toast.LENGTH_SHORT).show()
                            load(token)
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * Applies the rounded 12dp frame, lets bindMemberAvatar set defaults and start any download,
     * then overrides padding, scale and icon for the no-avatar case.
     */
    private fun bindGroupAvatar(path: String?) {
        val iv = binding.groupAvatar
        val d = resources.displayMetrics.density
        iv.strokeWidth = 1f * d
        iv.shapeAppearanceModel = ShapeAppearanceModel.builder()
            .setAllCorners(CornerFamily.ROUNDED, 12f * d)
            .build()
        bindMemberAvatar(iv, path)
        // No avatar: a padded, accent-tinted contacts icon replaces the person placeholder
        // bindMemberAvatar set.
        if (path.isNullOrBlank()) {
            val pad = (14 * d).toInt()
            iv.scaleType = ImageView.ScaleType.FIT_CENTER
            iv.setPadding(pad, pad, pad, pad)
            iv.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_tab_contacts))
            iv.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accent))
        } else {
            // Padding is reset because an earlier bind of a blank path may have added it.
            iv.setPadding(0, 0, 0, 0)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }

    private fun startGroupAvatarCrop(sourceUri: Uri) {
        // A timestamped name gives each crop its own cache file, so successive crops don't
        // collide.
        val destFile = File(cacheDir, "group_avatar_crop_${System.currentTimeMillis()}.jpg")
        // The authority must match the FileProvider declared by the app, or getUriForFile throws.
        val destUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", destFile)
        val opts = UCrop.Options().apply {
            setCompressionFormat(Bitmap.CompressFormat.JPEG)
            setCompressionQuality(92)
            setHideBottomControls(false)
            // Fixed 1:1 frame with no free-style resizing, matching the square avatar.
            setFreeStyleCropEnabled(false)
            setCircleDimmedLayer(false)
            setShowCropFrame(true)
            setShowCropGrid(true)
            setToolbarTitle(getString(R.string.avatar_crop_title))
            setToolbarColor(ContextCompat.getColor(this@GroupInfoActivity, R.color.surface))
            setStatusBarColor(ContextCompat.getColor(this@GroupInfoActivity, R.color.status_bar_scrim))
            setActiveControlsWidgetColor(ContextCompat.getColor(this@GroupInfoActivity, R.color.accent))
            setRootViewBackgroundColor(ContextCompat.getColor(this@GroupInfoActivity, R.color.app_background))
            setToolbarWidgetColor(ContextCompat.getColor(this@GroupInfoActivity, R.color.text_primary))
        }
        // Output is square and scaled down to at most 720 by 720 pixels, saved as JPEG at quality
        // 92.
        val intent = UCrop.of(sourceUri, destUri)
            .withAspectRatio(1f, 1f)
            .withMaxResultSize(720, 720)
            .withOptions(opts)
            .getIntent(this)
        // Lets the crop activity read the picked source Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        cropGroupAvatarLauncher.launch(intent)
    }

    /**
     * Uploads the cropped file, then PATCHes the returned media URL as avatarUrl and reloads.
     */
    private fun uploadGroupAvatar(uri: Uri) {
        val tok = Session.token(this) ?: return
        io.execute {
            try {
                val cr = contentResolver
                // Falls back to JPEG when the resolver can't report a type, which matches the crop
                // output format.
                val mime = cr.getType(uri) ?: "image/jpeg"
                // An unreadable Uri ends the task quietly with no toast.
                val bytes = cr.openInputStream(uri)?.use { it.readBytes() } ?: return@execute
                val fileName = "group-avatar-${System.currentTimeMillis()}.jpg"
                val up = Api.postUpload(tok, fileName, mime, bytes)
                val mediaUrl = up.get("mediaUrl")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                // Without a media URL the group isn't patched and nothing is shown.
                if (mediaUrl.isEmpty()) return@execute
                val body = JsonObject().apply { addProperty("avatarUrl", mediaUrl) }
                Api.patch("/v1/groups/$conversationId", body, tok)
                runOnUiThread {
                    Toast.makeText(this@GroupInfoActivity, R.string.group_avatar_updated, Toast.LENGTH_SHORT).show()
                    load(tok)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this@GroupInfoActivity, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Resets the view to a muted person placeholder, then for a non-blank path downloads and
     * decodes the image on the executor, so it queues behind any pending requests.
     */
    private fun bindMemberAvatar(iv: com.google.android.material.imageview.ShapeableImageView, path: String?) {
        val muted = ContextCompat.getColor(this, R.color.text_muted)
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        iv.setBackgroundResource(R.drawable.bg_inbox_avatar_square)
        if (path.isNullOrBlank()) {
            iv.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_tab_me))
            iv.imageTintList = ColorStateList.valueOf(muted)
        } else {
            iv.imageTintList = null
            io.execute {
                try {
                    val raw = Api.getPublicBytes(path)
                    val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size)
                    runOnUiThread {
                        // decodeByteArray returns null for bytes it can't decode; the placeholder
                        // is restored in that case.
                        if (bmp != null) {
                            iv.setImageBitmap(bmp)
                            iv.imageTintList = null
                        } else {
                            iv.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_tab_me))
                            iv.imageTintList = ColorStateList.valueOf(muted)
                        }
                    }
                } catch (e: Exception) {
                    // Network failures also fall back to the placeholder without a toast.
                    runOnUiThread {
                        iv.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_tab_me))
                        iv.imageTintList = ColorStateList.valueOf(muted)
                    }
                }
            }
        }
    }

    /**
     * Every dialog here uses the app's alert-dialog theme overlay.
     */
    private fun materialAlert(): MaterialAlertDialogBuilder =
        MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_JalreDex_MaterialAlertDialog)

    /**
     * Single-line input styled for dialogs, shared by the rename and mute-duration dialogs.
     */
    private fun dialogEditText(): EditText = EditText(this).apply {
        setTextColor(ContextCompat.getColor(this@GroupInfoActivity, R.color.text_primary))
        setHintTextColor(ContextCompat.getColor(this@GroupInfoActivity, R.color.text_muted))
        setBackgroundResource(R.drawable.bg_input_field)
        minLines = 1
        maxLines = 1
    }

    /**
     * Any role other than owner or admin, including unknown values, shows as member.
     */
    private fun roleLabel(role: String): String = when (role) {
        "owner" -> getString(R.string.group_role_owner)
        "admin" -> getString(R.string.group_role_admin)
        else -> getString(R.string.group_role_member)
    }
}
